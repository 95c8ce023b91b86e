/*
 * Shows a list of categories for the kind of item named by the "type" argument, fetched as JSON on
 * a background thread, and opens the matching picker when one is tapped. onCreate adds a "none"
 * entry for backgrounds and frames, starts the fetch and builds the adapter over the shared
 * categories list. onCreateView binds that adapter to a ListView. A tap passes the chosen
 * category's id as "cid" to the background, frame or message picker, or, for the -1 entry, reports
 * a null selection straight to the host activity.
 */
package com.evnoza.greetingcard.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnoza.greetingcard.R;
import com.evnoza.greetingcard.themes.Fonts;
import com.evnoza.utilities.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryFragment extends BaseFragment {

    /**
     * One list row: the id sent on as "cid" and the label shown; id -1 marks the locally added "No
     * Background" or "No Frame" entry.
     */
    public static class Category {
        public int id;
        public String name;

        @Override
        public String toString() {
            // ArrayAdapter fills each row from toString, so the row text is the category name.
            return name;
        }
    };

    /**
     * Picker kind read from the arguments; "background" and "frame" get a -1 entry and their own
     * pickers, and any other value leads to the message picker.
     */
    String type;
    /**
     * Backing list shared by the adapter and the click handler, so a clicked position indexes
     * straight into it.
     */
    List<Category> categories = new ArrayList<Category>();
    ListView list;
    ArrayAdapter<Category> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must hold a "type" string; without one, the equals call below throws.
        type = args.getString("type");
        // The -1 entry is added before the fetch starts, so it stays at position 0 and the fetched
        // categories follow it.
        if (type.equals("background")) {
            Category category = new Category();
            category.id = -1;
            category.name = "No Background";
            categories.add(category);
        } else if (type.equals("frame")) {
            Category category = new Category();
            category.id = -1;
            category.name = "No Frame";
            categories.add(category);
        }

        new AsyncTask<Void, Void, List<Category>>() {
            @Override
            protected List<Category> doInBackground(Void... params) {
                return fetchCategories();
            }

            @Override
            protected void onPostExecute(List<Category> result) {
                // A failed fetch yields null and leaves only the added entry (or an empty list for
                // other types), with no message shown.
                if (result != null) {
                    categories.addAll(result);
                    // adapter is assigned later in this same onCreate, and onPostExecute runs on
                    // the main thread only after onCreate returns, so it is set by then.
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();

        // The adapter wraps the categories list itself, so entries appended later show up once
        // notifyDataSetChanged is called.
        adapter = new ArrayAdapter<Category>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1,
                categories) {
            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Rows alternate between two background colours by position parity: position 0
                // (the -1 entry, when present) takes the first, position 1 the second, and so on.
                if (position % 2 == 0)
                    view.setBackgroundColor(0xFF54C8D5);
                else
                    view.setBackgroundColor(0xFFA6D9DF);
                ((TextView)view).setTypeface(Fonts.get(getContext(), "Roboto-Light"));
                ((TextView)view).setGravity(Gravity.CENTER);
                return view;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setDivider(getResources().getDrawable(R.drawable.list_divider_white));
        list.setDividerHeight(2);
        list.setBackgroundColor(0xFFDCDCDC);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Bundle args = new Bundle();
                args.putInt("cid", categories.get(position).id);

                if (type.equals("background")) {
                    // The host activity must implement BackgroundSelectedListener for this cast;
                    // null stands for "no background".
                    if (args.getInt("cid") == -1) {
                        ((SelectBackgroundFragment.BackgroundSelectedListener)getActivity()).onBackgroundSelected(null);
                    } else {
                        Fragment fragment = new SelectBackgroundFragment();
                        fragment.setArguments(args);
                        // The picker replaces this list in R.id.container and goes on the back
                        // stack, so Back returns to the categories.
                        getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment).addToBackStack("select-background")
                            .commit();
                    }
                } else if (type.equals("frame")) {
                    if (args.getInt("cid") == -1) {
                        ((SelectFrameFragment.FrameSelectedListener)getActivity()).onFrameSelected(null);
                    } else {
                        Fragment fragment = new SelectFrameFragment();
                        fragment.setArguments(args);
                        getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment).addToBackStack("select-frame")
                            .commit();
                    }
                } else {
                    // Any type other than "background" or "frame" ends here, with no -1 handling.
                    Fragment fragment = new SelectMessageFragment();
                    fragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment).addToBackStack("select-message")
                        .commit();
                }
            }
        });

        return list;
    }

    /**
     * Blocks on network I/O, so it is called only from doInBackground. The type is appended to the
     * query, and connect and read each time out after 5000 ms.
     */
    public List<Category> fetchCategories() {
        try {
            URL url = new URL(
                    "http://api.cardmaker.example/greetingcards.php?func=categories&t="
                            + type);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);

            InputStream is = con.getInputStream();
            String response = StreamUtils.asString(is);

            // The reply must be an object with a "categories" array of objects, each holding an
            // int "id" and a string "name"; any missing key throws JSONException.
            JSONObject json = new JSONObject(response);
            JSONArray categories = json.getJSONArray("categories");

            List<Category> list = new ArrayList<Category>();
            for (int i = 0, ilen = categories.length(); i < ilen; i++) {
                JSONObject category = categories.getJSONObject(i);

                Category model = new Category();
                model.id = category.getInt("id");
                model.name = category.getString("name");
                list.add(model);
            }

            return list;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after an I/O or JSON failure; the caller treats null as nothing to add.
        return null;
    }
}
