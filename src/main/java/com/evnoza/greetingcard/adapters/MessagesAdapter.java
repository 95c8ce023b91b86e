/*
 * Backs a ListView with one text row per message in a shared Messages paging object, and loads
 * further pages from the HTTP API when the list scrolls to its end. When the last loaded row is
 * shown and the server reports more messages, getView adds a spinner footer and runs fetchMessages
 * on an AsyncTask. onPostExecute then merges the page on the main thread and removes the footer.
 * The working flag keeps at most one load, and one footer, active at a time.
 */
package com.evnoza.greetingcard.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnoza.greetingcard.models.Message;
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

public class MessagesAdapter extends BaseAdapter {
	private boolean working = false;
	private Context mContext;
	/**
	 * Paging state owned by the caller and changed in place here: loaded count, server total and
	 * the offset of the last page merged.
	 */
	private Messages mMessages;
	
	public MessagesAdapter(Context context, Messages messages) {
		mContext = context;
		mMessages = messages;
	}
	
	@Override
	public int getCount() {
		// Rows are counted from the count field, which grows by each page's server-reported count.
		return mMessages.count;
	}

	@Override
	public Object getItem(int position) {
		return mMessages.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
			// Top and bottom padding are doubled only when a row is first inflated, so recycled
			// rows keep their padding and never double it again.
			convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop() * 2, convertView.getPaddingRight(), convertView.getPaddingBottom() * 2);
		}
		TextView textView = (TextView) convertView;
		Message item = mMessages.items.get(position);
		textView.setText(item.message);

		// load the next page when the last loaded item is shown
		if (position == mMessages.count - 1 && mMessages.total > mMessages.count) {
			// The parent must be a ListView, since the footer is added to it.
			final ListView listView = (ListView) parent;
			if (!working) {
				final LinearLayout layout = new LinearLayout(mContext);
				layout.setGravity(Gravity.CENTER);
				ProgressBar progressBar = new ProgressBar(mContext);
				layout.addView(progressBar);
				// A progress footer is added at the start of each page load and removed at its end.
				listView.addFooterView(layout);
				working = true;
				
				new AsyncTask<Void, Void, Messages>() {
					@Override
					protected Messages doInBackground(Void... args) {
						return fetchMessages();
					}
					
					@Override
					protected void onPostExecute(Messages result) {
						if (result != null) {
							// For example, with pageSize 25, offset 0 fetched o=25 and now becomes
							// 25, so the next load asks for o=50.
							mMessages.offset += mMessages.pageSize;
							mMessages.count += result.count;
							mMessages.total =result.total;
							mMessages.items.addAll(result.items);
							notifyDataSetChanged();
						}
						// The footer goes away whether or not the load worked; after a failure,
						// showing the last row again retries the same page.
						listView.removeFooterView(layout);
						working = false;
					}
				}.execute();
			}
		}

		return convertView;
	}

	public static class Messages {
		public long cid;
		public int offset;
		public int pageSize;
		public int count;
		public int total;
		public List<Message> items;
	}
	
	public Messages fetchMessages() {
		try {
			// Requests the page after the current offset, offset + pageSize, with pageSize items.
			URL url = new URL("http://api.cards.example/greetingcards.php?func=messages&cid=" + mMessages.cid + "&o=" + (mMessages.offset + mMessages.pageSize) + "&l=" + mMessages.pageSize);			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			
			// Connect and read each time out after 5 seconds; the IOException that follows makes
			// this return null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			
			InputStream is = connection.getInputStream();
			String str = StreamUtils.asString(is);
			JSONObject jsonObject = new JSONObject(str);
			
			Messages messages = new Messages();
			messages.cid = mMessages.cid;
			messages.count = jsonObject.getInt("count");
			messages.total = jsonObject.getInt("total");
			messages.items = new ArrayList<Message>();
			
			// Each element needs both id and message; if either is missing, JSONException drops
			// the whole page.
			JSONArray jsonArray = jsonObject.getJSONArray("messages");
			int j = jsonArray.length();
			for (int i=0;i<j;i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				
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
		// Null makes onPostExecute skip the merge and only remove the footer.
		return null;
	}
}
