/*
 * Shows the list of private conversations, first from the cache and then refreshed from the
 * server. A static instance lets other code call refresh() while this screen exists. onRefresh
 * starts Conversation.list unless a load is running. handler then fills the adapter, rewrites the
 * cache, stops the refresh button and clears the message count. A long press offers deletion
 * behind a confirmation dialog, and deleteHandler removes the row and its cache entry.
 */
package com.seltanex.dougua.views;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltanex.dougua.R;
import com.seltanex.dougua.adapters.ConversationListAdapter;
import com.seltanex.dougua.controls.OnRefreshListener;
import com.seltanex.dougua.controls.RefreshButton;
import com.seltanex.dougua.models.Conversation;

import java.util.List;

import org.json.JSONObject;

public class ConversationListActivity extends ListActivity {

    private ConversationListAdapter adapter;
    private View btnWriteMessage;
    private RefreshButton btnRefresh;
    /**
     * Set in onCreate and cleared in onDestroy, so refresh() does nothing when no screen is alive.
     */
    private static ConversationListActivity instance;
    /**
     * True while a list request is in flight. It blocks duplicate requests and is reset in handler
     * on success and on failure alike.
     */
    private boolean loading = false;

    /**
     * Posted from onResume; it calls startRefresh on the shared refresh button if one exists.
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            if (btnRefresh != null) {
                btnRefresh.startRefresh();
            }

            super.handleMessage(msg);

        }
    };

    public static void refresh() {
        if (instance != null) {
            instance.onRefresh.onRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_list);
        instance = this;

        btnWriteMessage = this.findViewById(R.id.writeMessage);
        btnWriteMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ConversationListActivity.this, ConversationCircleActivity.class);
                startActivity(intent);
            }
        });

        registerForContextMenu(getListView());
        // The refresh button belongs to NotificationHostActivity and may be null, which every use
        // here checks.
        btnRefresh = NotificationHostActivity.getRefreshButton();

        List<Conversation> conversations = Conversation.listFromCache(this);

        adapter = new ConversationListAdapter(this, conversations);
        setListAdapter(adapter);

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        Conversation conversation = (Conversation)getListAdapter().getItem(position);
        // Rows without a positive id are not opened. The thread is passed by conversation id and
        // name, whereas the friend picker passes a user id.
        if (conversation != null && conversation.getId() > 0) {
            Intent intent = new Intent(this, ConversationActivity.class);
            intent.putExtra("id", conversation.getId());
            intent.putExtra("username", conversation.getUsername());
            startActivity(intent);
        }

    }

    private OnRefreshListener onRefresh = new OnRefreshListener() {
        public void onRefresh() {

            // A second refresh while one is pending is dropped; two quick taps send only one
            // request.
            if(loading == false) {
                Conversation.list(handler);
                loading = true;
            }

        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            // On a failed result the list and cache stay as they were. The loading flag, the
            // refresh button and the message count are reset in every case.
            if (ViewHelper.checkResult(msg, ConversationListActivity.this)) {
                List<Conversation> list = Conversation.safelyGetListFromObj(msg.obj);
                adapter.updateDatasource(list);
                Conversation.cacheList(ConversationListActivity.this, msg.obj);
            }

            loading = false;

            if (btnRefresh != null) {
                btnRefresh.onRefreshComplete();
            }

            MainActivity.clearMsgCount();

            super.handleMessage(msg);

        }
    };

    private static final int MENU_DELETE = 0;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getMenuInfo() != null) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The dialog uses the parent activity as its context, so this list is expected to run
            // embedded in a hosting activity.
            AlertDialog dialog = new AlertDialog.Builder(this.getParent())
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.dlg_info)
                    .setMessage(R.string.dlg_confirm_delete_conversation)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Reads the long-pressed row only when the user confirms, so a "no"
                            // leaves everything untouched.
                            Conversation conversation = (Conversation)adapter.getItem(info.position);
                            if (conversation != null) {
                                conversation.delete(deleteHandler);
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

            if (ViewHelper.checkResult(msg, ConversationListActivity.this)) {
                if (msg.obj instanceof JSONObject) {
                    int id = ((JSONObject) msg.obj).optInt("id", 0);
                    // The row is removed by the id the server returns, or 0 if it is absent. The
                    // cache entry is then deleted, with the adapter's remaining data passed along.
                    adapter.delete(id);
                    Conversation.deleteOneInCache(ConversationListActivity.this, adapter.getData(), id);
                    ViewHelper.showToast(ConversationListActivity.this, R.string.prompt_conversation_deleted);
                }
            }

        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {
            // Clearing first leaves the single delete item as the whole menu.
            menu.clear();
            menu.setHeaderTitle(R.string.menu_operation);
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete_conversation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to ViewHelper.confirmExit instead of closing this screen directly.
        ViewHelper.confirmExit(this, this);
    }

    @Override
    protected void onResume() {

        // Every resume, the first included, schedules delayHandler 50 ms later, so the refresh
        // button is started each time the screen is shown.
        delayHandler.sendMessageDelayed(delayHandler.obtainMessage(), 50);
        super.onResume();

    }


    @Override
    protected void onDestroy() {

        // Clearing the static reference keeps refresh() from reaching a destroyed screen.
        instance = null;
        super.onDestroy();

    }



}
