/*
 * Runs the project editing screen: onCreateView takes the project from the hosting activity,
 * inflates a card or collage layout, wires its buttons, and hands the project to a
 * ProjectEditorView that reports taps back through the controller callbacks. The selected item is
 * held either as a shape index into the photo map or as the adornment field, and onClick acts on
 * whichever is set. setMode shows one bottom panel and, for border sub-modes, points the editor at
 * a copy that commit writes back and cancel drops. Add actions open other fragments on the back
 * stack.
 */
package com.evnoza.greetingcard.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnoza.greetingcard.App;
import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.controllers.ProjectController;
import com.evnoza.greetingcard.controllers.ProjectEditorController;
import com.evnoza.greetingcard.models.Adornment;
import com.evnoza.greetingcard.models.Photo;
import com.evnoza.greetingcard.models.Project;
import com.evnoza.greetingcard.models.Sticker;
import com.evnoza.greetingcard.models.Text;
import com.evnoza.greetingcard.themes.Fonts;
import com.evnoza.greetingcard.views.ProjectEditorView;

/**
 * Editor screen for a card (TYPE_CARD) or a collage (TYPE_COLLAGE). It switches bottom panels by
 * mode and relays editor taps to the selected photo, text or sticker.
 */
public class EditProjectFragment extends BaseFragment implements ProjectEditorController,
		SelectPhotoFragment.PhotoSelectedListener, View.OnClickListener {

	/**
	 * Mode values passed to setMode. Top-level panels use single digits, add targets the 50s and
	 * border sub-modes the 60s. setMode tests the range MODE_BORDER_CORNERS to MODE_BORDER_COLOR,
	 * so a new border sub-mode must fall inside it.
	 */
	public static final int MODE_GENERAL = 0;
	public static final int MODE_PHOTO = 1;
	public static final int MODE_TEXT = 3;
	public static final int MODE_STICKER = 4;
	public static final int MODE_ADD = 5;
	public static final int MODE_BORDER = 6;

	/**
	 * Add-target modes show no panel in setMode. Each one opens another fragment in place of this
	 * one.
	 */
	public static final int MODE_ADD_TEXT = 51;
	public static final int MODE_ADD_STICKERS = 52;
	public static final int MODE_ADD_BACKGROUND = 53;
	public static final int MODE_ADD_FRAME = 54;

	/**
	 * Each border sub-mode hides the border panel, shows its own panel and makes the editor draw a
	 * fresh copy of the project.
	 */
	public static final int MODE_BORDER_CORNERS = 61;
	public static final int MODE_BORDER_TEXTURE = 62;
	public static final int MODE_BORDER_WIDTH = 63;
	public static final int MODE_BORDER_COLOR = 64;

	/**
	 * Starts at 0, which is MODE_GENERAL. Only setMode changes it, and setMode reads the old value
	 * before overwriting it.
	 */
	private int mode;

	/**
	 * Looked up by id in the inflated layout. Any of these may be null when the layout lacks that
	 * id, so setMode checks each one before using it.
	 */
	private View panel_mode_general;
	private View panel_mode_photo;
	private View panel_mode_text;
	private View panel_mode_sticker;
	private View panel_mode_add;
	private View panel_mode_border;
	private View panel_mode_border_corners;
	private View panel_mode_border_width;
	private View panel_mode_border_color;

	/**
	 * Working copy made with new Project(project) on entering a border sub-mode. The seek bars and
	 * colour swatches change only this copy, and the commit buttons copy it back with project.set.
	 * It stays null until a border sub-mode is first entered.
	 */
	private Project collageCopy;
	private ProjectEditorView editor;
	private Project project;
	/**
	 * Index of the tapped collage shape, or -1 when the selection is a free adornment. It is saved
	 * in onSaveInstanceState and restored in onCreate, so a photo result that arrives after the
	 * fragment is recreated still goes to the same shape.
	 */
	private int shape = -1;
	/**
	 * The last tapped adornment, or a photo just added as one. The text and sticker buttons always
	 * act on it, and the photo buttons use it when shape is -1.
	 */
	Adornment adornment;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the shape index is saved here. The mode, adornment and collageCopy fields are not.
		outState.putInt("shape", shape);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Used by the editor through the controller interface. It returns null before onCreateView
	 * runs unless setProject was called first.
	 */
	@Override
	public Project getProject() {
		return project;
	}

	/**
	 * onCreateView reads the project from the activity again, so a value set here before the view
	 * is created is replaced at that point.
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	public EditProjectFragment() {
		super();
		// Opting in here makes the framework call onCreateOptionsMenu, which adds the project
		// menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// The hosting activity must implement ProjectController, or this cast throws
		// ClassCastException.
		project = ((ProjectController) getActivity()).getProject();
		// Only cards and collages inflate a layout; any other type leaves v null.
		switch (project.getType()) {
		case Project.TYPE_CARD:
			v = inflater.inflate(R.layout.fragment_edit_card_layout, container,
					false);
			editor = (ProjectEditorView) v.findViewById(R.id.layout);
			editor.setProject(project);
			editor.setController(this);

			// In card layout the add buttons go through this local listener instead of onClick.
			// The add-photo case sets shape to -1, so the picked photo becomes a free adornment
			// and does not fill a shape.
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btn_mode_add_text:
						setMode(MODE_ADD_TEXT);
						break;

					case R.id.btn_mode_add_stickers:
						setMode(MODE_ADD_STICKERS);
						break;

					case R.id.btn_mode_add_background:
						setMode(MODE_ADD_BACKGROUND);
						break;

					case R.id.btn_mode_add_photo:
						shape = -1;
						// The picker is added on top of this fragment rather than replacing it.
						// onPhotoSelected later pops the back stack to remove it and then places
						// the photo.
						SelectPhotoFragment selectPhotoFragment = new SelectPhotoFragment();
						selectPhotoFragment.setPhotoSelectedListener(EditProjectFragment.this);
						FragmentManager fm = getActivity()
								.getSupportFragmentManager();
						fm.beginTransaction()
								.add(EditProjectFragment.this.getId(),
										selectPhotoFragment)
								.addToBackStack("add-photo").commit();
						break;

					case R.id.btn_mode_add_frame:
						setMode(MODE_ADD_FRAME);
						break;
					}
				}
			};

			panel_mode_general = v.findViewById(R.id.panel_mode_general);
			panel_mode_photo = v.findViewById(R.id.panel_mode_photo);
			panel_mode_text = v.findViewById(R.id.panel_mode_text);
			panel_mode_sticker = v.findViewById(R.id.panel_mode_sticker);
			panel_mode_add = v.findViewById(R.id.panel_mode_add);
			panel_mode_border = v.findViewById(R.id.panel_mode_border);
			panel_mode_border_corners = v
					.findViewById(R.id.panel_mode_border_corners);
			panel_mode_border_width = v
					.findViewById(R.id.panel_mode_border_width);
			panel_mode_border_color = v
					.findViewById(R.id.panel_mode_border_color);

			// All five add buttons use the local listener above, so onClick never receives their
			// clicks in card layout.
			v.findViewById(R.id.btn_mode_add_stickers).setOnClickListener(
					onClickListener);
			v.findViewById(R.id.btn_mode_add_background).setOnClickListener(
					onClickListener);
			v.findViewById(R.id.btn_mode_add_frame).setOnClickListener(
					onClickListener);
			v.findViewById(R.id.btn_mode_add_text).setOnClickListener(
					onClickListener);
			v.findViewById(R.id.btn_mode_add_photo)
					.setOnClickListener(onClickListener);

			// Item buttons go to onClick, which uses shape and adornment to decide which item a
			// tap changes.
			v.findViewById(R.id.btn_photo_delete).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_rotate_cw).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_rotate_ccw).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_scale_plus).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_scale_minus).setOnClickListener(this);

			v.findViewById(R.id.btn_text_delete).setOnClickListener(this);
			v.findViewById(R.id.btn_text_rotate_cw).setOnClickListener(this);
			v.findViewById(R.id.btn_text_rotate_ccw).setOnClickListener(this);
			v.findViewById(R.id.btn_text_scale_plus).setOnClickListener(this);
			v.findViewById(R.id.btn_text_scale_minus).setOnClickListener(this);

			v.findViewById(R.id.btn_sticker_delete).setOnClickListener(this);
			v.findViewById(R.id.btn_sticker_rotate_cw).setOnClickListener(this);
			v.findViewById(R.id.btn_sticker_rotate_ccw).setOnClickListener(
					this);
			v.findViewById(R.id.btn_sticker_scale_plus)
					.setOnClickListener(this);
			v.findViewById(R.id.btn_sticker_scale_minus).setOnClickListener(
					this);

			// A card layout may omit some panels, so each back-to-general button is wired only
			// when its panel exists.
			if (panel_mode_add != null)
				panel_mode_add.findViewById(R.id.btn_show_general)
						.setOnClickListener(this);
			if (panel_mode_photo != null)
				panel_mode_photo.findViewById(R.id.btn_show_general)
						.setOnClickListener(this);
			if (panel_mode_text != null)
				panel_mode_text.findViewById(R.id.btn_show_general)
						.setOnClickListener(this);
			if (panel_mode_sticker != null)
				panel_mode_sticker.findViewById(R.id.btn_show_general)
						.setOnClickListener(this);
			if (panel_mode_border != null)
				panel_mode_border.findViewById(R.id.btn_show_general)
						.setOnClickListener(this);

			break;
		case Project.TYPE_COLLAGE:
			v = inflater.inflate(R.layout.fragment_edit_collage_layout,
					container, false);
			editor = (ProjectEditorView) v.findViewById(R.id.layout);
			editor.setProject(project);
			editor.setController(this);
			// The collage layout adds a tappable general title. The panels below are used without
			// null checks, so this layout must contain all of them.
			v.findViewById(R.id.title_general).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setMode(MODE_GENERAL);
						}
					});
			panel_mode_general = v.findViewById(R.id.panel_mode_general);
			panel_mode_photo = v.findViewById(R.id.panel_mode_photo);
			panel_mode_text = v.findViewById(R.id.panel_mode_text);
			panel_mode_sticker = v.findViewById(R.id.panel_mode_sticker);
			panel_mode_add = v.findViewById(R.id.panel_mode_add);
			panel_mode_border = v.findViewById(R.id.panel_mode_border);
			panel_mode_border_corners = v
					.findViewById(R.id.panel_mode_border_corners);
			panel_mode_border_width = v
					.findViewById(R.id.panel_mode_border_width);
			panel_mode_border_color = v
					.findViewById(R.id.panel_mode_border_color);

			panel_mode_add.findViewById(R.id.btn_show_general)
					.setOnClickListener(this);
			panel_mode_photo.findViewById(R.id.btn_show_general)
					.setOnClickListener(this);
			panel_mode_text.findViewById(R.id.btn_show_general)
					.setOnClickListener(this);
			panel_mode_sticker.findViewById(R.id.btn_show_general)
					.setOnClickListener(this);
			panel_mode_border.findViewById(R.id.btn_show_general)
					.setOnClickListener(this);

			// In collage layout the add-text and add-sticker buttons go through onClick, which
			// maps them to the same modes as the card listener.
			v.findViewById(R.id.btn_mode_add).setOnClickListener(this);
			v.findViewById(R.id.btn_mode_border).setOnClickListener(this);

			v.findViewById(R.id.btn_mode_add_text).setOnClickListener(this);
			v.findViewById(R.id.btn_mode_add_stickers).setOnClickListener(this);

			v.findViewById(R.id.btn_photo_delete).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_rotate_cw).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_rotate_ccw).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_scale_plus).setOnClickListener(this);
			v.findViewById(R.id.btn_photo_scale_minus).setOnClickListener(this);

			v.findViewById(R.id.btn_text_delete).setOnClickListener(this);
			v.findViewById(R.id.btn_text_rotate_cw).setOnClickListener(this);
			v.findViewById(R.id.btn_text_rotate_ccw).setOnClickListener(this);
			v.findViewById(R.id.btn_text_scale_plus).setOnClickListener(this);
			v.findViewById(R.id.btn_text_scale_minus).setOnClickListener(this);

			v.findViewById(R.id.btn_sticker_delete).setOnClickListener(this);
			v.findViewById(R.id.btn_sticker_rotate_cw).setOnClickListener(this);
			v.findViewById(R.id.btn_sticker_rotate_ccw).setOnClickListener(
					this);
			v.findViewById(R.id.btn_sticker_scale_plus)
					.setOnClickListener(this);
			v.findViewById(R.id.btn_sticker_scale_minus).setOnClickListener(
					this);

			// Each border sub-mode has an open, a commit and a cancel button, and onClick handles
			// all of them.
			v.findViewById(R.id.btn_border_toggle).setOnClickListener(this);

			v.findViewById(R.id.btn_border_mode_corners).setOnClickListener(
					this);
			v.findViewById(R.id.btn_border_corners_commit).setOnClickListener(
					this);
			v.findViewById(R.id.btn_border_corners_cancel).setOnClickListener(
					this);

			v.findViewById(R.id.btn_border_mode_width).setOnClickListener(this);
			v.findViewById(R.id.btn_border_width_commit).setOnClickListener(
					this);
			v.findViewById(R.id.btn_border_width_cancel).setOnClickListener(
					this);

			v.findViewById(R.id.btn_border_mode_color).setOnClickListener(this);
			v.findViewById(R.id.btn_border_color_commit).setOnClickListener(
					this);
			v.findViewById(R.id.btn_border_color_cancel).setOnClickListener(
					this);

			// Both seek bars write straight into collageCopy. The fromUser check skips the
			// setProgress calls in setMode, which run before the copy is created. Drags happen
			// only while a sub-mode panel is showing, and by then the copy exists.
			SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						// Width takes the raw progress value: dragging to 12 sets a border width
						// of 12 on the copy.
						collageCopy.getBorders().setWidth(progress);
						editor.invalidate();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			};

			((SeekBar) v.findViewById(R.id.seek_border_width))
					.setOnSeekBarChangeListener(onSeekBarChangeListener);

			// The same variable is reused for the corner-radius listener. The width bar already
			// holds the first instance, so reassigning it does not affect that bar.
			onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						collageCopy.getBorders().setRadius(progress);
						editor.invalidate();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			};

			((SeekBar) v.findViewById(R.id.seek_border_corners))
					.setOnSeekBarChangeListener(onSeekBarChangeListener);

			v.findViewById(R.id.btn_reset).setOnClickListener(this);

			break;
		}
		Fonts.apply(getActivity(), v);
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.project, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Delegates to the editor, so it works only after onCreateView has set editor.
	 */
	public Bitmap getBitmap() {
		return editor.getBitmap();
	}

	@Override
	public void onClick(View v) {
		// Both layouts share this handler. A case can run only if its button id was wired in the
		// current layout.
		switch (v.getId()) {
		case R.id.btn_photo_delete:
			// With a shape selected, the photo collection is used as a map keyed by shape index.
			// Integer.valueOf makes remove look up that key, as get(shape) and put(shape, photo)
			// do elsewhere. Otherwise the selected adornment is removed from the list.
			if (shape != -1) {
				project.getPhotos().remove(Integer.valueOf(shape));
				editor.invalidate();
				setMode(MODE_GENERAL);
			} else {
				project.getAdornments().remove(adornment);
				editor.invalidate();
				setMode(MODE_GENERAL);
			}
			break;

		// The rotate and scale buttons take the shape's photo first and otherwise cast adornment
		// to Photo. A null result, such as an empty shape, returns to general mode instead of
		// changing anything.
		case R.id.btn_photo_rotate_cw: {
			Photo photo;
			if (shape != -1) {
				photo = project.getPhotos().get(shape);
			} else {
				photo = (Photo) adornment;
			}
			if (photo != null) {
				// Each tap adds 5.0 to the rotation, so 10 becomes 15. The counter-clockwise case
				// subtracts the same step.
				photo.setRotation(photo.getRotation() + 5.0f);
				editor.invalidate();
			} else {
				setMode(MODE_GENERAL);
			}
			break;
		}

		case R.id.btn_photo_rotate_ccw: {
			Photo photo;
			if (shape != -1) {
				photo = project.getPhotos().get(shape);
			} else {
				photo = (Photo) adornment;
			}
			if (photo != null) {
				photo.setRotation(photo.getRotation() - 5.0f);
				editor.invalidate();
			} else {
				setMode(MODE_GENERAL);
			}
			break;
		}

		case R.id.btn_photo_scale_plus:
			// This local is declared in the scale-plus case without braces, so the scale-minus
			// case below reuses it.
			Photo photo;
			if (shape != -1) {
				photo = project.getPhotos().get(shape);
			} else {
				photo = (Photo) adornment;
			}
			if (photo != null) {
				// Scale changes by 0.025 per tap, so four taps take 1.0 to 1.1.
				photo.setScale(photo.getScale() + 0.025f);
				editor.invalidate();
			} else {
				setMode(MODE_GENERAL);
			}
			break;

		case R.id.btn_photo_scale_minus:
			if (shape != -1) {
				photo = project.getPhotos().get(shape);
			} else {
				photo = (Photo) adornment;
			}
			if (photo != null) {
				photo.setScale(photo.getScale() - 0.025f);
				editor.invalidate();
			} else {
				setMode(MODE_GENERAL);
			}
			break;

		// Text and sticker buttons act only on adornment, because shape only ever selects a photo
		// slot.
		case R.id.btn_text_delete:
			project.getAdornments().remove(adornment);
			editor.invalidate();
			setMode(MODE_GENERAL);
			break;

		case R.id.btn_text_rotate_cw:
			((Text) adornment).setRotation(((Text) adornment).getRotation()
					+ 5.0f);
			editor.invalidate();
			break;

		case R.id.btn_text_rotate_ccw:
			((Text) adornment).setRotation(((Text) adornment).getRotation()
					- 5.0f);
			editor.invalidate();
			break;

		case R.id.btn_text_scale_plus:
			((Text) adornment).setTextSize(((Text) adornment).getTextSize()
					+ 2.0f);
			editor.invalidate();
			break;

		case R.id.btn_text_scale_minus:
			((Text) adornment).setTextSize(((Text) adornment).getTextSize()
					- 2.0f);
			editor.invalidate();
			break;

		case R.id.btn_sticker_delete:
			project.getAdornments().remove(adornment);
			editor.invalidate();
			setMode(MODE_GENERAL);
			break;

		case R.id.btn_sticker_rotate_cw:
			// Rotation is declared on Adornment, so stickers need no cast here.
			adornment.setRotation(adornment.getRotation() + 5.0f);
			editor.invalidate();
			break;

		case R.id.btn_sticker_rotate_ccw:
			adornment.setRotation(adornment.getRotation() - 5.0f);
			editor.invalidate();
			break;

		case R.id.btn_sticker_scale_plus:
			((Sticker) adornment).setScale(((Sticker) adornment).getScale()
					+ 0.1f);
			editor.invalidate();
			break;

		case R.id.btn_sticker_scale_minus:
			((Sticker) adornment).setScale(((Sticker) adornment).getScale()
					- 0.1f);
			editor.invalidate();
			break;

		case R.id.btn_border_corners_commit:
			// Commit copies the edited copy into the live project and points the editor back at
			// it. setMode(MODE_BORDER) then leaves the sub-mode, so its own setProject call sets
			// the same project again.
			project.set(collageCopy);
			editor.setProject(project);
			setMode(MODE_BORDER);
			break;

		case R.id.btn_border_corners_cancel:
			// Cancel only points the editor back at the live project. The project keeps its
			// earlier border values, and the changed copy is replaced the next time a sub-mode is
			// entered.
			editor.setProject(project);
			setMode(MODE_BORDER);
			break;

		case R.id.btn_border_width_commit:
			project.set(collageCopy);
			editor.setProject(project);
			setMode(MODE_BORDER);
			break;

		case R.id.btn_border_width_cancel:
			editor.setProject(project);
			setMode(MODE_BORDER);
			break;

		case R.id.btn_border_color_commit:
			project.set(collageCopy);
			editor.setProject(project);
			setMode(MODE_BORDER);
			break;

		case R.id.btn_border_color_cancel:
			editor.setProject(project);
			setMode(MODE_BORDER);
			break;

		case R.id.btn_mode_add:
			setMode(MODE_ADD);
			break;

		case R.id.btn_mode_border:
			setMode(MODE_BORDER);
			break;

		case R.id.btn_mode_add_text:
			setMode(MODE_ADD_TEXT);
			break;

		case R.id.btn_mode_add_stickers:
			setMode(MODE_ADD_STICKERS);
			break;

		case R.id.btn_show_general:
			setMode(MODE_GENERAL);
			break;

		case R.id.btn_border_toggle:
			// Flips border visibility on the live project, then relabels the button with the
			// action the next tap will take.
			project.getBorders().setVisible(
					!project.getBorders().isVisible() ? true : false);
			if (project.getBorders().isVisible())
				((TextView) v).setText("HIDE");
			else
				((TextView) v).setText("SHOW");
			editor.invalidate();
			break;

		case R.id.btn_border_mode_corners:
			setMode(MODE_BORDER_CORNERS);
			break;

		case R.id.btn_border_mode_width:
			setMode(MODE_BORDER_WIDTH);
			break;

		case R.id.btn_border_mode_color:
			setMode(MODE_BORDER_COLOR);
			break;

		case R.id.btn_reset:
			project.reset();
			editor.invalidate();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the index written by onSaveInstanceState. The mode field keeps its default
			// of 0.
			shape = savedInstanceState.getInt("shape");
		}
	}

	/**
	 * Background taps are ignored, so the current mode and selection stay as they are.
	 */
	@Override
	public void onBackgroundClicked() {

	}

	@Override
	public void onAdornmentClicked(Adornment adornment) {
		// The adornment is stored before the type checks, so later buttons target it even if it
		// matches none of the three types.
		this.adornment = adornment;
		if (adornment instanceof Text) {
			// Removing it and adding it again moves it to the end of the list: tapping a in [a, b,
			// c] gives [b, c, a].
			project.getAdornments().remove(adornment);
			project.getAdornments().add(adornment);
			setMode(MODE_TEXT);
		}

		if (adornment instanceof Sticker) {
			project.getAdornments().remove(adornment);
			project.getAdornments().add(adornment);
			setMode(MODE_STICKER);
		}

		if (adornment instanceof Photo) {
			project.getAdornments().remove(adornment);
			project.getAdornments().add(adornment);
			setMode(MODE_PHOTO);
		}
	}

	@Override
	public void onAdornmentDoubleClicked(Adornment adornment) {
		// Only text reacts to a double tap. It opens the text editor on that text and replaces
		// this fragment until the back stack is popped.
		if (adornment instanceof Text) {
			EditTextFragment fragment = new EditTextFragment();
			fragment.setProject(project);
			fragment.setText((Text) adornment);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().replace(getId(), fragment)
					.addToBackStack("add-text").commit();
		}
	}

	@Override
	public void onShapeClicked(int shape) {
		// shape is set before the check so that a later picker result fills this slot. An empty
		// slot opens the picker, and a filled one shows the photo panel.
		this.shape = shape;
		if (project.getPhotos().get(shape) == null) {
			SelectPhotoFragment selectPhotoFragment = new SelectPhotoFragment();
			selectPhotoFragment.setPhotoSelectedListener(this);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().add(getId(), selectPhotoFragment)
					.addToBackStack("add-photo").commit();
		} else {
			setMode(MODE_PHOTO);
		}
	}

	public void onProjectUpdated() {
		// The flag is cleared before the dialog is built, so the hint appears only on the first
		// call made while isFirstCollage is true.
		if (App.Settings.isFirstCollage()) {
			App.Settings.setFirstCollage(false);
			new AlertDialog.Builder(getActivity())
					.setTitle("Let's get started")
					.setMessage(
							"To add pictures to your collage, tap the empty spaces.")
					.setPositiveButton("OK", null).create().show();
		}
		editor.invalidate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// An OK result is handled only for request code 1337. Any result
		// that is not OK returns to general mode, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			// The new photo takes the returned URI. With shape >= 0 it fills that slot; otherwise
			// it joins the adornments and becomes the selection, the same split as in
			// onPhotoSelected.
			if (requestCode == 1337) {
				Photo photo = new Photo();
				photo.setUri(data.getData());

				if (shape >= 0) {
					project.getPhotos().put(shape, photo);
				} else {
					project.getAdornments().add(photo);
					adornment = photo;
				}
				editor.invalidate();
				setMode(MODE_PHOTO);
			}
		} else {
			setMode(MODE_GENERAL);
		}
	}

	@SuppressLint("NewApi")
	public void setMode(int mode) {
		// Leaving a border editing mode drops the uncommitted copy
		if (this.mode >= MODE_BORDER_CORNERS
				&& this.mode <= MODE_BORDER_COLOR && this.mode != mode) {
			editor.setProject(project);
		}
		// The range check above must read the previous mode, so the assignment has to come after
		// it.
		this.mode = mode;
		// The root view is needed for the seek bars and the colour row, so setMode must run while
		// the fragment's view exists.
		View v = getView();
		switch (mode) {
		// Each top-level mode hides every other panel before showing its own. When all panels
		// exist, exactly one is visible afterwards.
		case MODE_GENERAL:
			if (panel_mode_photo != null)
				panel_mode_photo.setVisibility(View.GONE);
			if (panel_mode_text != null)
				panel_mode_text.setVisibility(View.GONE);
			if (panel_mode_sticker != null)
				panel_mode_sticker.setVisibility(View.GONE);
			if (panel_mode_add != null)
				panel_mode_add.setVisibility(View.GONE);
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.GONE);
			if (panel_mode_general != null)
				panel_mode_general.setVisibility(View.VISIBLE);
			break;

		case MODE_PHOTO:
			if (panel_mode_general != null)
				panel_mode_general.setVisibility(View.GONE);
			if (panel_mode_text != null)
				panel_mode_text.setVisibility(View.GONE);
			if (panel_mode_sticker != null)
				panel_mode_sticker.setVisibility(View.GONE);
			if (panel_mode_add != null)
				panel_mode_add.setVisibility(View.GONE);
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.GONE);
			if (panel_mode_photo != null)
				panel_mode_photo.setVisibility(View.VISIBLE);
			break;

		case MODE_TEXT:
			if (panel_mode_general != null)
				panel_mode_general.setVisibility(View.GONE);
			if (panel_mode_photo != null)
				panel_mode_photo.setVisibility(View.GONE);
			if (panel_mode_sticker != null)
				panel_mode_sticker.setVisibility(View.GONE);
			if (panel_mode_add != null)
				panel_mode_add.setVisibility(View.GONE);
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.GONE);
			if (panel_mode_text != null)
				panel_mode_text.setVisibility(View.VISIBLE);
			break;

		case MODE_STICKER:
			if (panel_mode_general != null)
				panel_mode_general.setVisibility(View.GONE);
			if (panel_mode_photo != null)
				panel_mode_photo.setVisibility(View.GONE);
			if (panel_mode_text != null)
				panel_mode_text.setVisibility(View.GONE);
			if (panel_mode_add != null)
				panel_mode_add.setVisibility(View.GONE);
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.GONE);
			if (panel_mode_sticker != null)
				panel_mode_sticker.setVisibility(View.VISIBLE);
			break;

		case MODE_ADD:
			if (panel_mode_general != null)
				panel_mode_general.setVisibility(View.GONE);
			if (panel_mode_photo != null)
				panel_mode_photo.setVisibility(View.GONE);
			if (panel_mode_text != null)
				panel_mode_text.setVisibility(View.GONE);
			if (panel_mode_sticker != null)
				panel_mode_sticker.setVisibility(View.GONE);
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.GONE);
			if (panel_mode_add != null)
				panel_mode_add.setVisibility(View.VISIBLE);
			break;

		case MODE_BORDER:
			if (panel_mode_general != null)
				panel_mode_general.setVisibility(View.GONE);
			if (panel_mode_photo != null)
				panel_mode_photo.setVisibility(View.GONE);
			if (panel_mode_text != null)
				panel_mode_text.setVisibility(View.GONE);
			if (panel_mode_sticker != null)
				panel_mode_sticker.setVisibility(View.GONE);
			if (panel_mode_add != null)
				panel_mode_add.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.GONE);
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.VISIBLE);
			break;

		// Border sub-modes hide only the border panel, which is expected to be the one showing.
		// The slider is set from the live project before the copy is made.
		case MODE_BORDER_CORNERS:
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_corners != null)
				panel_mode_border_corners.setVisibility(View.VISIBLE);

			((SeekBar) v.findViewById(R.id.seek_border_corners))
					.setProgress(project.getBorders().getRadius());

			// A new copy is made on each entry, so edits left over from an earlier cancel never
			// carry over. From here on the editor draws the copy while the slider changes it.
			collageCopy = new Project(project);
			editor.setProject(collageCopy);

			break;

		case MODE_BORDER_WIDTH:
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_width != null)
				panel_mode_border_width.setVisibility(View.VISIBLE);

			((SeekBar) v.findViewById(R.id.seek_border_width))
					.setProgress(project.getBorders().getWidth());

			collageCopy = new Project(project);
			editor.setProject(collageCopy);

			break;

		case MODE_BORDER_COLOR: {
			if (panel_mode_border != null)
				panel_mode_border.setVisibility(View.GONE);
			if (panel_mode_border_color != null)
				panel_mode_border_color.setVisibility(View.VISIBLE);

			ViewGroup colors = (ViewGroup) v.findViewById(R.id.border_colors);

			// Each swatch holds its colour as an Integer tag, which is read back here and applied
			// to the copy only.
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					collageCopy.getBorders().setColor((Integer) v.getTag());
					editor.invalidate();
				}
			};

			// Colours come from the border_colors array resource. Each swatch is a square of
			// color_picker_size pixels with 9-pixel margins on the left and right.
			int[] border_colors = getResources().getIntArray(
					R.array.border_colors);
			int colors_size = getResources().getDimensionPixelSize(R.dimen.color_picker_size);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(colors_size,
					colors_size);
			layoutParams.leftMargin = 9;
			layoutParams.rightMargin = 9;

			int size = border_colors.length;
			// This case runs on every entry into colour mode, so old swatches are cleared first to
			// avoid adding a second row.
			colors.removeAllViews();
			for (int i = 0; i < size; i++) {
				View view = new View(getActivity());
				// Two oval layers: a fill in the swatch colour, and over it a black 2-pixel
				// outline inset by 1 pixel on each side.
				ShapeDrawable drawable1 = new ShapeDrawable();
				drawable1.setShape(new OvalShape());
				drawable1.getPaint().setColor(border_colors[i]);
				ShapeDrawable drawable2 = new ShapeDrawable();
				drawable2.setShape(new OvalShape());
				drawable2.getPaint().setColor(border_colors[i]);
				drawable2.getPaint().setColor(Color.BLACK);
				drawable2.getPaint().setStrokeWidth(2.0f);
				drawable2.getPaint().setStyle(Paint.Style.STROKE);
				Drawable[] layers = { drawable1, drawable2 };
				LayerDrawable layer = new LayerDrawable(layers);
				layer.setLayerInset(1, 1, 1, 1, 1);
				view.setBackgroundDrawable(layer);
				view.setOnClickListener(onClickListener);
				view.setTag(border_colors[i]);
				colors.addView(view, layoutParams);
			}

			collageCopy = new Project(project);
			editor.setProject(collageCopy);

			break;
		}

		// Add targets open their screens with replace and a named back-stack entry, so pressing
		// back returns here. The mode field keeps the add value.
		case MODE_ADD_TEXT: {
			EditTextFragment fragment = new EditTextFragment();
			fragment.setProject(project);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().replace(getId(), fragment)
					.addToBackStack("add-text").commit();
			break;
		}

		case MODE_ADD_STICKERS: {
			SelectStickerFragment fragment = new SelectStickerFragment();
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().replace(getId(), fragment)
					.addToBackStack("add-sticker").commit();
			break;
		}

		// Background and frame use the same category picker. The two cases differ only in the type
		// argument.
		case MODE_ADD_BACKGROUND: {
			SelectCategoryFragment fragment = new SelectCategoryFragment();
			Bundle args = new Bundle();
			args.putString("type", "background");
			fragment.setArguments(args);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().replace(getId(), fragment)
					.addToBackStack("add-background").commit();
			break;
		}

		case MODE_ADD_FRAME: {
			SelectCategoryFragment fragment = new SelectCategoryFragment();
			Bundle args = new Bundle();
			args.putString("type", "frame");
			fragment.setArguments(args);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.beginTransaction().replace(getId(), fragment)
					.addToBackStack("add-frame").commit();
			break;
		}
		}
	}

	@Override
	public void onPhotoSelected(Photo photo) {
		// Popping removes the picker that was added on top of this fragment. The photo then fills
		// the selected shape, or joins the adornments when shape is -1.
		getActivity().getSupportFragmentManager().popBackStack();
		if (shape >= 0) {
			project.getPhotos().put(shape, photo);
		} else {
			project.getAdornments().add(photo);
			adornment = photo;
		}
		editor.invalidate();
		setMode(MODE_PHOTO);
	}

}
