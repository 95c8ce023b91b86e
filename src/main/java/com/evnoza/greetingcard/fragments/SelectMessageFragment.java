/*
 * Lists the first page of messages for a category and passes the tapped message to the host
 * activity. onCreate fetches up to ten messages for the "cid" argument on a background thread and
 * copies them into the messages holder. onCreateView wraps that same holder in the adapter, and
 * taps index its items.
 */
package com.evnoza.greetingcard.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evnoza.greetingcard.adapters.MessagesAdapter;
import com.evnoza.greetingcard.models.Message;
import com.evnoza.utilities.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMessageFragment extends BaseFragment {

	public interface MessageSelectedListener {
		public void onMessageSelected(Message message);
	}

	ListView list;
	MessagesAdapter adapter;
	/**
	 * Holder shared by the adapter, the fetch callback and the click handler.
	 */
	MessagesAdapter.Messages messages = new MessagesAdapter.Messages();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new AsyncTask<Void, Void, MessagesAdapter.Messages>() {
			@Override
			protected MessagesAdapter.Messages doInBackground(Void... params) {
				return fetchMessages();
			}

			@Override
			protected void onPostExecute(MessagesAdapter.Messages result) {
				if (result != null) {
					// Copied into the existing holder, because the adapter keeps a reference to
					// it; count is added onto the value already held.
					messages.cid = result.cid;
					messages.offset = 0;
					messages.pageSize = 10;
					messages.count += result.count;
					messages.total = result.total;
					messages.items = result.items;
					adapter.notifyDataSetChanged();
				} else if (isAdded()) {
					Toast.makeText(getActivity(), "Could not load the messages.", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		list = new ListView(getActivity());
		list.setBackgroundColor(0xFFDCDCDC);

		adapter = new MessagesAdapter(getActivity(), messages);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Activity activity = getActivity();
				// Taps do nothing unless the host activity implements MessageSelectedListener.
				if (getActivity() instanceof MessageSelectedListener) {
					((MessageSelectedListener) activity)
							.onMessageSelected(messages.items.get(position));
				}
			}
		});

		return list;
	}

	/**
	 * Blocks on network I/O and needs a "cid" argument; it asks for offset 0, limit 10. The reply
	 * must hold "count", "total" and a "messages" array of objects with int "id" and string
	 * "message".
	 */
	public MessagesAdapter.Messages fetchMessages() {
		try {
			int cid = getArguments().getInt("cid");
			URL url = new URL(
					"http://api.cardmaker.example/greetingcards.php?func=messages"
							+ "&cid=" + cid + "&o=0&l=10");

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);

			InputStream is = con.getInputStream();
			String response = StreamUtils.asString(is);

			JSONObject json = new JSONObject(response);
			MessagesAdapter.Messages messages = new MessagesAdapter.Messages();
			messages.cid = cid;
			messages.count = json.getInt("count");
			messages.total = json.getInt("total");
			messages.offset = 0;
			messages.pageSize = 10;
			messages.items = new ArrayList<Message>();

			JSONArray items = json.getJSONArray("messages");
			for (int i = 0, ilen = items.length(); i < ilen; i++) {
				JSONObject item = items.getJSONObject(i);

				Message message = new Message();
				message.id = item.getInt("id");
				message.message = item.getString("message");
				messages.items.add(message);
			}

			return messages;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null after an I/O or JSON failure; the caller shows a toast for it.
		return null;
	}
}
