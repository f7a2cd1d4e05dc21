package com.belrazo.mepsdk.chats;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.mentions.MentionsFragment;
import com.belrazo.sdk.meet.impl.MeetImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations tab: the chats and meets of ChatListPresenter. A tap opens a chat or joins a
 * meet, a long press offers the actions on the item, and the search box filters the chats by title;
 * submitting it also searches the chats' members on the server. The menu starts a new conversation
 * or shows the messages that mention the user.
 */
public class ConversationsFragment extends BaseFragment implements ChatListView {
    private ChatListController presenter;
    private final ItemAdapter adapter = new ItemAdapter();
    private TextView unreadText;
    private String keyword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ChatListPresenter();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 5, 0, R.string.New_Message);
        menu.add(0, 6, 0, R.string.Mentions);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            MepClientInternal.createNewConversation(getHostActivity(), getView());
            return true;
        } else if (item.getItemId() == 6) {
            ActivityRegistry.showFragment(getHostActivity(), MentionsFragment.class, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unreadText = view.findViewById(R.id.conversations_unread);
        RecyclerView list = view.findViewById(R.id.conversations_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The next page of member hits is asked for when a search list is scrolled to its end.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !TextUtils.isEmpty(keyword)
                        && !recyclerView.canScrollVertically(1) && presenter.isMemberSearchAllowed()) {
                    presenter.searchMembers(keyword, true);
                }
            }
        });
        EditText searchText = view.findViewById(R.id.conversations_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                keyword = s.toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    presenter.setVisible(true);
                } else {
                    presenter.applySearchFilter(keyword);
                }
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !TextUtils.isEmpty(keyword)
                        && presenter.isMemberSearchAllowed()) {
                    presenter.searchMembers(keyword, false);
                    return true;
                }
                return false;
            }
        });
        presenter.bindView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.setVisible(true);
    }

    @Override
    public void onPause() {
        presenter.setVisible(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void showItems(List<ChatListItem> items) {
        if (TextUtils.isEmpty(keyword)) {
            adapter.setItems(items);
        }
    }

    @Override
    public void setUnreadCount(int unread) {
        if (unreadText != null) {
            unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            unreadText.setText(getString(R.string.x_unread, unread));
        }
    }

    @Override
    public void replaceSearchResults(List<ChatListItem> localItems, List<ChatListItem> serverItems) {
        hideProgress();
        List<ChatListItem> items = new ArrayList<>(localItems);
        items.addAll(serverItems);
        adapter.setItems(items);
    }

    @Override
    public void appendSearchResults(List<ChatListItem> localItems, List<ChatListItem> serverItems) {
        List<ChatListItem> items = new ArrayList<>(adapter.items);
        items.addAll(serverItems);
        adapter.setItems(items);
    }

    @Override
    public void showHostAvailable(String hostName) {
        showToast(getString(R.string.x_has_joined, hostName));
    }

    @Override
    public void showToast(String message) {
        UiUtils.showToast(getContext(), message);
    }

    @Override
    public void showError(String msg) {
        hideProgress();
        showToast(msg);
    }

    @Override
    public void showCallScreen(MeetImpl meet, Bundle args) {
        ActivityRegistry.launch(getHostActivity(), meet, args);
    }

    private void openItem(ChatListItem item) {
        UserBinder binder = item.getUserBinder();
        if (!item.isMeet()) {
            MepClientInternal.openChat(binder.getBoardId(), 0, false, null);
        } else if (binder.hasMXCallFlag()) {
            presenter.joinAudioCall(binder);
        } else {
            presenter.joinMeet(binder);
        }
    }

    /**
     * Chats offer star or unstar, and mark as read while unread; meets the user is invited to
     * offer accept and decline.
     */
    private void showItemMenu(View anchor, final ChatListItem item) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        if (item instanceof ChatItem) {
            ChatItem chat = (ChatItem) item;
            menu.getMenu().add(0, 1, 0, chat.isStarred() ? R.string.Unstar : R.string.Star);
            if (chat.getUnreadCount() > 0) {
                menu.getMenu().add(0, 2, 0, R.string.Mark_as_Read);
            }
        } else if (item.getUserBinder().getStatus() == 10) {
            menu.getMenu().add(0, 3, 0, R.string.Accept);
            menu.getMenu().add(0, 4, 0, R.string.Decline);
        }
        if (menu.getMenu().size() == 0) {
            return;
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1:
                        if (((ChatItem) item).isStarred()) {
                            presenter.unstarChat((ChatItem) item);
                        } else {
                            presenter.starChat((ChatItem) item);
                        }
                        return true;
                    case 2:
                        presenter.markAsRead((ChatItem) item);
                        return true;
                    case 3:
                        presenter.acceptMeet((MeetItem) item);
                        return true;
                    case 4:
                        presenter.declineMeet((MeetItem) item);
                        return true;
                    default:
                        return false;
                }
            }
        });
        menu.show();
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        private List<ChatListItem> items = new ArrayList<>();

        void setItems(List<ChatListItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_conversation, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final ChatListItem item = items.get(position);
            holder.titleText.setText(item.getTitle());
            int unread = item instanceof ChatItem ? ((ChatItem) item).getUnreadCount() : 0;
            holder.unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            holder.unreadText.setText(String.valueOf(unread));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(v, item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView unreadText;

        ItemHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.conversation_item_title);
            unreadText = itemView.findViewById(R.id.conversation_item_unread);
        }
    }
}
