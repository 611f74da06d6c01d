/*
 * Shows one private message thread and lets the user delete single messages from it. The thread is
 * found by conversation id, or by the other user's id when there is no conversation id yet.
 * initialize reads both ids from the intent, loadCache fills the list from the local cache, and
 * gotData merges server pages into the adapter and the cache. The first server response settles
 * the ids and the name, points the notification filter at this conversation and enables sending
 * and recording. Deletion needs a confirmation dialog, and deleteHandler then updates both the
 * list and the cache.
 */
package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.seltanex.dougua.Global;
import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.MessageListAdapter;
import com.seltanex.dougua.helper.Util;
import com.seltanex.dougua.models.Message;
import com.seltanex.dougua.models.Notification;
import com.seltanex.dougua.models.SimpleConversation;

import java.util.ArrayList;
import java.util.List;

import org.androidpn.client.NotificationService;
import org.json.JSONObject;

public class ConversationActivity extends MessageActivityBase<Message> {

    private TextView tvTitle;
    private TextView tvTip;
    private int cid;
    private int uid;
    private String username;

    private static final int MENU_DELETE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        basicInitialize(R.layout.conversation);

    }

    @Override
    protected void initialize() {

        Notification.read(this.getIntent());


        ((Button)this.findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle extrasBundle = this.getIntent().getExtras();

        // Absent extras become 0. A thread needs a conversation id or some other user's id. With
        // id 0 and user_id 0 or equal to Global.userId, the screen shows the prompt and finishes.
        cid = extrasBundle.getInt("id", 0);
        uid = extrasBundle.getInt("user_id", 0);
        if (cid == 0 && (uid == 0 || uid == Global.userId)) {
            ViewHelper.showToast(this, R.string.prompt_no_entrance);
            finish();
        }
        username = extrasBundle.getString("username");
        tvTitle = (TextView)this.findViewById(R.id.tvTitle);
        updateTitle();

        tvTip = (TextView)this.findViewById(R.id.tvTip);
        registerForContextMenu(getListView());

    }

    @Override
    protected void loadCache() {

        // Uses the cid and uid set in initialize, so initialize must run first. A cached thread
        // replaces both ids and ts, and a cache miss starts from an empty list.
        SimpleConversation c = SimpleConversation.getConversation(this, cid, uid);
        if (c != null) {
            cid = c.id;
            uid = c.userId;
            ts = c.ts;
            adapter = new MessageListAdapter(this, c.messages, cid, uid, username);
        } else {
            adapter = new MessageListAdapter(this, new ArrayList<Message>(), cid, uid, username);
        }

        setListAdapter(adapter);

    }

    @Override
    protected void gotData(Object obj) {

        // Only JSONObject payloads are handled. The setup block runs once, on the first response
        // while firstLoad is set, and later responses only append messages.
        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject)obj;
            if (firstLoad) {
                firstLoad = false;
                // Server values replace the ids only when present, so a thread opened by user id
                // learns its conversation id here. For example, cid 0 with uid 42 becomes the
                // returned id with uid 42.
                cid = json.optInt("id", cid);
                uid = json.optInt("user_id", uid);
                if (this.username == null) {
                    username = json.optString("username");
                    updateTitle();
                }

                ((MessageListAdapter) adapter).setReceiver(cid, uid, username);
                // The filter needs the real cid, which may only be known now; onResume sets it
                // again on each return.
                NotificationService.setNotificationFilter(String.format("dougua://conversations/%d", cid));

                // A non-empty "system" string is shown in the tip bar; otherwise the bar keeps its
                // layout visibility.
                String systemMsg = json.optString("system", null);
                if (!Util.isNullOrEmpty(systemMsg)) {
                    this.tvTip.setText(systemMsg);
                    this.tvTip.setVisibility(View.VISIBLE);
                }

                btnSend.setEnabled(true);
                btnRecord.setEnabled(true);
            }

            // New messages are appended and the list scrolls to its last row. An empty page
            // changes nothing on screen, but the cache call still runs.
            List<Message> list = Message.safelyGetListFromObj(json.optJSONArray("list"));
            if (list.size() > 0) {
                adapter.append(list);
                setSelection(adapter.getCount() - 1);
            }

            SimpleConversation.cacheList(this, cid, uid, ts, list);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        if (view.getId()==android.R.id.list) {
            menu.setHeaderTitle(R.string.menu_operation);
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete_message);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getMenuInfo() != null) {

            // The chosen item id and the long-pressed position are copied into finals so the
            // dialog callback can use them after this method returns.
            final int menuId = item.getItemId();
            final int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;

            AlertDialog dialog = new AlertDialog.Builder(ConversationActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.dlg_info)
                    .setMessage(R.string.dlg_confirm_delete_message)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            if (menuId == MENU_DELETE) {
                                Message m = (Message) adapter.getItem(position);
                                if (m != null) {
                                    m.markDeleted(deleteHandler);
                                }
                            }

                        }
                    })
                    .setNegativeButton(R.string.btn_no, null)
                    .create();
            dialog.show();

        }

        return super.onContextItemSelected(item);

    }

    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            // Removes the message whose id the server returns, from both the adapter and the
            // cache; a reply without an id uses 0.
            if (ViewHelper.checkResult(msg, ConversationActivity.this)) {
                if (msg.obj instanceof JSONObject) {
                    int id = ((JSONObject) msg.obj).optInt("id", 0);
                    ((MessageListAdapter)adapter).delete(id);
                    Message.deleteOneInCache(ConversationActivity.this, id);
                    ViewHelper.showToast(ConversationActivity.this, R.string.prompt_message_deleted);
                }
            }

        }
    };

    @Override
    protected void list(boolean latest) {

        // Requests messages for the current ids and ts. The result goes to the handler inherited
        // from the base class, which feeds gotData.
        Message.list(cid, uid, ts, latest, handler);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Resets the unread message count. The filter is set only when cid is positive, because a
        // thread opened by user id has no cid before its first response.
        ActivityHost.setMsgCount(0);
        if (cid > 0) {
            NotificationService.setNotificationFilter(String.format("dougua://conversations/%d", cid));
        }

    }


    @Override
    public void onBackPressed() {

        // When totallyReload is set, MainActivity is brought back on its message section with
        // CLEAR_TOP; otherwise this screen only closes.
        if (totallyReload) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("action", "message");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();

        } else {
            finish();
        }


    }



    private void updateTitle() {
        if (Util.isNullOrEmpty(username)) {
            tvTitle.setText(R.string.sb);
        } else {
            tvTitle.setText(username);
        }
    }

}
