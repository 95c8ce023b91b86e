/*
 * Builds the text editor screen for a project. It inflates a collage or card layout, fills a color
 * strip from a resource array and a font strip from the assets "fonts" folder, and wires bold,
 * italic and underline boxes that restyle the whole edit field through spans. A Text passed to
 * setText before the view is created prefills the field. The commit button copies the field's
 * text, color, alignment, style flags and typeface into that Text, or into a new one, adds it to
 * the project's adornments if it is absent, and pops the back stack. Cancel pops the back stack
 * without saving.
 */
package com.evnoza.greetingcard.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.activities.CreateActivity;
import com.evnoza.greetingcard.models.Message;
import com.evnoza.greetingcard.models.Project;
import com.evnoza.greetingcard.models.Text;
import com.evnoza.greetingcard.themes.Fonts;

import java.io.IOException;

public class EditTextFragment extends BaseFragment implements SelectMessageFragment.MessageSelectedListener, View.OnClickListener
{
	Project project;
	/**
	 * The model Text being edited; when it is null, commit creates a new one.
	 */
	Text text;

	Button btn_text_choose;
	CheckBox chk_text_bold;
	CheckBox chk_text_italic;
	CheckBox chk_text_underline;
	ImageButton btn_text_align_left;
	ImageButton btn_text_align_middle;
	ImageButton btn_text_align_right;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;

		// Takes the project from the host activity, which must be a CreateActivity, replacing any
		// value given to setProject earlier; the project's type picks which layout is inflated.
		project = ((CreateActivity) getActivity()).getProject();
		if (project.getType() == Project.TYPE_COLLAGE)
			view = inflater.inflate(R.layout.fragment_edit_collage_text, container, false);
		else
			view = inflater.inflate(R.layout.fragment_edit_card_text, container, false);
		Fonts.apply(getActivity(), view);

		ViewGroup colors = (ViewGroup) view.findViewById(R.id.text_colors);
		View.OnClickListener colorListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Looks the field up through getView() at click time, so it acts on the current
				// view; the color comes from the tag set on each swatch below.
				TextView text = (TextView) getView().findViewById(R.id.txt_text);
				text.setTextColor((Integer) v.getTag());
				// Shadow radius is 2 dp converted to pixels, e.g. 4 px at density 2.0, offset 1 px
				// down, in black with alpha 0x66.
				text.setShadowLayer(2 * getResources().getDisplayMetrics().density, 0, 1, 0x66000000);
				Fonts.apply(getActivity(), text);
			}
		};
		int[] border_colors = getResources().getIntArray(R.array.border_colors);
		// Each swatch is a square of color_picker_size pixels with 9 px margins on the left and
		// right.
		int size = getResources().getDimensionPixelSize(R.dimen.color_picker_size);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.leftMargin = 9;
		params.rightMargin = 9;
		for (int border_color : border_colors)
		{
			View color = new View(getActivity());
			// Each swatch layers a filled oval in its color under a black oval outline with a 2 px
			// stroke.
			ShapeDrawable shape1 = new ShapeDrawable();
			shape1.setShape(new OvalShape());
			shape1.getPaint().setColor(border_color);
			ShapeDrawable shape2 = new ShapeDrawable();
			shape2.setShape(new OvalShape());

			shape2.getPaint().setColor(border_color);
			shape2.getPaint().setColor(Color.BLACK);
			shape2.getPaint().setStrokeWidth(2);
			shape2.getPaint().setStyle(Paint.Style.STROKE);

			Drawable[] layerList = new Drawable[]{shape1, shape2};
			LayerDrawable layerDrawable = new LayerDrawable(layerList);
			// Insets the outline layer by 1 px on every side so the outer half of its 2 px stroke
			// stays within the view bounds instead of being clipped.
			layerDrawable.setLayerInset(1, 1, 1, 1, 1);

			color.setBackgroundDrawable(layerDrawable);
			color.setOnClickListener(colorListener);
			// The color int stored here as the tag is what colorListener casts back to Integer.
			color.setTag(border_color);
			colors.addView(color, params);
		}


		try
		{
			// Listing the assets can throw IOException; it is caught below, which leaves the font
			// strip empty while the rest of the view is still set up.
			String[] font_names = getActivity().getAssets().list("fonts");
			View.OnClickListener fontListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TextView text = (TextView) getView().findViewById(R.id.txt_text);
					// The chosen font is passed on by copying the sample's tag onto the edit field
					// and then running Fonts.apply on that field.
					text.setTag(v.getTag());
					Fonts.apply(getActivity(), text);
				}
			};
			ViewGroup fonts = (ViewGroup) view.findViewById(R.id.text_fonts);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params2.leftMargin = 15;
			params2.rightMargin = 15;
			for (int i = 0, j = font_names.length; i < j; i++)
			{
				TextView text = new TextView(getActivity());
				text.setGravity(Gravity.CENTER);
				text.setTextSize(32);
				text.setText("abc");
				// The tag is the asset name without its extension, e.g. script.ttf becomes "font:
				// script"; each sample shows "abc" at 32 sp in that font.
				text.setTag("font: " + font_names[i].replace(".ttf", ""));
				Fonts.apply(getActivity(), text);
				text.setOnClickListener(fontListener);
				fonts.addView(text, params2);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

        // Declared final so the check box listeners below can capture it; this is the edit field,
        // separate from the text field that holds the model.
        final EditText text = (EditText) view.findViewById(R.id.txt_text);
        text.clearFocus();
		btn_text_choose = (Button)view.findViewById(R.id.btn_text_choose);
		// The choose button may be absent from the inflated layout, so its listener is attached
		// only when it is found.
		if(btn_text_choose != null)
			btn_text_choose.setOnClickListener(this);
		chk_text_bold = (CheckBox)view.findViewById(R.id.chk_text_bold);
		chk_text_italic = (CheckBox)view.findViewById(R.id.chk_text_italic);
		chk_text_underline = (CheckBox)view.findViewById(R.id.chk_text_underline);
		chk_text_bold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked) {
				// Reads both boxes so that a single span reflects the combined state. All existing
				// StyleSpans are removed first, then at most one is laid over the whole text, and
				// with both boxes unchecked none remains. INCLUSIVE_INCLUSIVE makes text typed at
				// either end take on the style.
				boolean isBold = chk_text_bold.isChecked();
                boolean isItalic = chk_text_italic.isChecked();
                Editable editable = text.getText();
                StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);
                if(styleSpans != null && styleSpans.length > 0)
                {
                    for(StyleSpan styleSpan : styleSpans)
                    {
                        editable.removeSpan(styleSpan);
                    }
                }

				if(isBold && isItalic)
					editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				else if(isItalic)
					editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				else if(isBold)
					editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
		});

        // Same logic as the bold listener, so toggling either box produces the same combined span.
        chk_text_italic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton check, boolean isChecked) {
                boolean isBold = chk_text_bold.isChecked();
                boolean isItalic = chk_text_italic.isChecked();
                Editable editable = text.getText();
                StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);
                if(styleSpans != null && styleSpans.length > 0)
                {
                    for(StyleSpan styleSpan : styleSpans)
                    {
                        editable.removeSpan(styleSpan);
                    }
                }

                if(isBold && isItalic)
                    editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                else if(isItalic)
                    editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                else if(isBold)
                    editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        });

		chk_text_underline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton check, boolean isChecked)
            {
                // Underline has its own span type, so removing UnderlineSpans here leaves the bold
                // and italic spans untouched.
                boolean isUnderline = chk_text_underline.isChecked();
                Editable editable = text.getText();
                UnderlineSpan[] underlineSpans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
                if(underlineSpans != null && underlineSpans.length > 0)
                {
                    for(UnderlineSpan underlineSpan : underlineSpans)
                    {
                        editable.removeSpan(underlineSpan);
                    }
                }

                if(isUnderline)
                    text.getText().setSpan(new UnderlineSpan(), 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
		});
		btn_text_align_left = (ImageButton)view.findViewById(R.id.btn_text_align_left);
		btn_text_align_middle = (ImageButton)view.findViewById(R.id.btn_text_align_middle);
		btn_text_align_right = (ImageButton)view.findViewById(R.id.btn_text_align_right);
		btn_text_align_left.setOnClickListener(this);
		btn_text_align_middle.setOnClickListener(this);
		btn_text_align_right.setOnClickListener(this);
		view.findViewById(R.id.btn_text_cancel).setOnClickListener(this);
		view.findViewById(R.id.btn_text_commit).setOnClickListener(this);



		// Prefills only when a model Text was set. The text is loaded before the boxes are
		// checked, so the span listeners fired by setChecked cover the loaded text.
		if (this.text != null)
		{
			text.setText(this.text.getText());
			text.setTextColor(this.text.getTextColor());
			text.setTypeface(this.text.getTypeface());
			// Alignment 0 maps to center, 1 maps to right, and anything else, including the -1
			// from gravityToAlignment, maps to left, so a commit followed by a reload keeps the
			// same alignment.
			text.setGravity(this.text.getAlignment() == 0 ? Gravity.CENTER_HORIZONTAL : this.text.getAlignment() == 1 ? Gravity.RIGHT : Gravity.LEFT);

			chk_text_bold.setChecked(this.text.isBold());
			chk_text_italic.setChecked(this.text.isItalic());
			chk_text_underline.setChecked(this.text.isUnderline());
		}

		return view;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}

	/**
	 * Must be called before the view is created for onCreateView to prefill from this Text; commit
	 * then updates this same object in place.
	 */
	public void setText(Text text)
	{
		this.text = text;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_text_choose:
				SelectCategoryFragment fragment = new SelectCategoryFragment();
				Bundle bundle = new Bundle();
				bundle.putString("type", "messages");
				fragment.setArguments(bundle);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// Replaces this fragment in its container with a category picker for messages; the
				// back stack entry lets the back action return here.
				fm.beginTransaction().replace(getId(), fragment).addToBackStack("add-message").commit();
				break;
			case R.id.btn_text_align_left:
				((EditText)getView().findViewById(R.id.txt_text)).setGravity(Gravity.LEFT);
				break;
			case R.id.btn_text_align_middle:
				((EditText)getView().findViewById(R.id.txt_text)).setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			case R.id.btn_text_align_right:
				((EditText)getView().findViewById(R.id.txt_text)).setGravity(Gravity.RIGHT);
				break;
			case R.id.btn_text_cancel:
				// Discards the edits; the model Text is not changed.
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.btn_text_commit:
				// Without a project nothing is saved and the screen stays open.
				if (project != null)
				{
					EditText edit = (EditText) getView().findViewById(R.id.txt_text);
					// Here text is the model field; a new Text is created only when editing
					// started without one.
					if (text == null)
						this.text = new Text();
					text.setText(edit.getText().toString());
					text.setTextColor(edit.getCurrentTextColor());
					text.setAlignment(gravityToAlignment(edit.getGravity()));
					text.setBold(chk_text_bold.isChecked());
					text.setItalic(chk_text_italic.isChecked());
					text.setUnderline(chk_text_underline.isChecked());
					text.setTypeface(edit.getTypeface());
					// The contains check keeps an existing Text that was edited from being added
					// to the adornments a second time.
					if (!project.getAdornments().contains(text))
						project.getAdornments().add(text);
					getActivity().getSupportFragmentManager().popBackStack();
				}
				break;
		}
	}

	// Maps horizontal gravity to alignment: center -> 0, right -> 1, anything else -> -1
	private int gravityToAlignment(final int gravity)
	{
		// Masking keeps only the horizontal bits, so CENTER_HORIZONTAL combined with TOP still
		// returns 0.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)
		{
			case Gravity.CENTER_HORIZONTAL:
				return 0;
			case Gravity.RIGHT:
				return 1;
		}
		return -1;
	}

	@Override
	public void onMessageSelected(Message message)
	{
		// Overwrites whatever is in the edit field with the picked message's text; the view must
		// already exist.
		EditText edit = (EditText)getView().findViewById(R.id.txt_text);
		edit.setText(message.message);
	}
}
