package com.belrazo.mepsdk.mentions;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.belrazo.binder.api.meta.MetaDataManager;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MentionsInteractor;
import com.belrazo.binder.model.interactor.MentionsInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.data.Resource;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionsViewModel extends AndroidViewModel {
    private final MutableLiveData<Resource<List<MentionItem>>> mentionsLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<List<FeedItem>>> rawMentionsLiveData = new MutableLiveData<>();
    private final MutableLiveData<Resource<Long>> latestTimeLiveData = new MutableLiveData<>();
    private final Comparator<MentionItem> itemTimeComparator = new Comparator<MentionItem>() {
        @Override
        public int compare(MentionItem o1, MentionItem o2) {
            long t1 = o1.getUpdatedTime();
            long t2 = o2.getUpdatedTime();
            if (t1 < t2) {
                return 1;
            }

            if (t1 > t2) {
                return -1;
            }

            return 0;
        }
    };
    private final Comparator<FeedItem> messageTimeComparator = new Comparator<FeedItem>() {
        @Override
        public int compare(FeedItem o1, FeedItem o2) {
            long t1 = o1.getUpdatedTime();
            long t2 = o2.getUpdatedTime();
            if (t1 < t2) {
                return 1;
            }

            if (t1 > t2) {
                return -1;
            }

            return 0;
        }
    };
    private final MentionsInteractor interactor;

    public MentionsViewModel(Application application) {
        super(application);
        interactor = new MentionsInteractorImpl();

        interactor.subscribe(MyProfileInteractorImpl.getInstance().getCurrentUser(), new MentionsInteractor.OnMentionsChangedListener() {
            @Override
            public void onMentionsDeleted(List<FeedItem> list) {
                rawMentionsLiveData.postValue(new Resource<>(list, Resource.Status.COMPLETED));
            }

            @Override
            public void onMentionsAdded(List<FeedItem> list) {
                rawMentionsLiveData.postValue(new Resource<>(list, Resource.Status.COMPLETED));
            }

            @Override
            public void onMentionsUpdated(List<FeedItem> list) {
                rawMentionsLiveData.postValue(new Resource<>(list, Resource.Status.COMPLETED));
            }
        });
    }

    private List<MentionItem> buildMentionItems(List<FeedItem> mentions) {
        if (mentions == null || mentions.size() <= 0) {
            return null;
        }

        List<MentionItem> items = new ArrayList<>();

        String targetString = "@" + MyProfileInteractorImpl.getInstance().getCurrentUser().getName();

        for (FeedItem item : mentions) {
            if (isMentionOf(item, targetString)) {
                PostEntity content = ChatItemUtils.getFeedComment(item);
                MentionItem mentionItem = new MentionItem();
                mentionItem.setMessageId(item.getFeedSequence());
                mentionItem.setUpdatedTime(item.getUpdatedTime());
                mentionItem.setUser(item.getActor());
                mentionItem.setConversationName(item.getBoardName());
                mentionItem.setUserId(item.getBinderId());
                mentionItem.setContent(content);
                items.add(mentionItem);
            }
        }

        return items;
    }

    private boolean isMentionOf(FeedItem mention, String targetString) {
        if (mention == null)
            return false;

        UserBinder binder = SessionManager.getInstance().getBinderManager().getBinder(mention.getBinderId());
        if (binder == null || binder.isDeleted() || binder.isArchived()) {
            return false;
        }

        PostEntity postEntity = ChatItemUtils.getFeedComment(mention);
        if (postEntity == null)
            return false;

        String messageString = postEntity.getText();
        Pattern pattern = Pattern.compile(Pattern.quote(targetString), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(messageString);
        return matcher.find();
    }

    private long findLatestMentionTime(List<FeedItem> mentions) {
        if (mentions == null || mentions.size() <= 0)
            return 0L;

        Collections.sort(mentions, messageTimeComparator);

        String targetString = "@" + MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
        for (FeedItem item : mentions) {
            if (isMentionOf(item, targetString)) {
                return item.getUpdatedTime();
            }
        }

        return 0L;
    }

    public void fetchLatestUpdatedTime() {
        latestTimeLiveData.postValue(new Resource<Long>(Resource.Status.REQUESTING));
        interactor.fetchMentions(new Callback<List<FeedItem>>() {
            @Override
            public void onCompleted(final List<FeedItem> mentions) {
                Log.d("MentionsViewModel", "fetchLatestUpdatedTime() onCompleted");
                ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
                    @Override
                    public Long doInBackground() throws Throwable {
                        return findLatestMentionTime(mentions);
                    }

                    @Override
                    public void onSuccess(Long result) {
                        latestTimeLiveData.postValue(new Resource<>(result, Resource.Status.COMPLETED));
                    }

                    @Override
                    public void onFail(Throwable t) {
                        latestTimeLiveData.postValue(new Resource<Long>(Resource.Status.FAILED, t));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MentionsViewModel", "fetchLatestUpdatedTime() onError, errorCode={}, message={}", errorCode, message);
                latestTimeLiveData.postValue(new Resource<Long>(Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    public void fetchMentionsList() {
        Log.d("MentionsViewModel", "fetchMentionsList()");
        mentionsLiveData.postValue(new Resource<List<MentionItem>>(Resource.Status.REQUESTING));
        interactor.fetchMentions(new Callback<List<FeedItem>>() {
            @Override
            public void onCompleted(final List<FeedItem> mentions) {
                Log.d("MentionsViewModel", "fetchMentionsList() onCompleted");

                ThreadHelper.executeByCpu(new ThreadHelper.Task<List<MentionItem>>() {
                    @Override
                    public List<MentionItem> doInBackground() throws Throwable {
                        List<MentionItem> items = buildMentionItems(mentions);
                        if (items != null) {
                            Collections.sort(items, itemTimeComparator);
                        }
                        return items;
                    }

                    @Override
                    public void onSuccess(List<MentionItem> result) {
                        mentionsLiveData.postValue(new Resource<>(result, Resource.Status.COMPLETED));
                    }

                    @Override
                    public void onFail(Throwable t) {
                        mentionsLiveData.postValue(new Resource<List<MentionItem>>(Resource.Status.FAILED, t));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MentionsViewModel", "fetchMentionsList() onError, errorCode={}, message={}", errorCode, message);
                mentionsLiveData.postValue(new Resource<List<MentionItem>>(Resource.Status.FAILED, errorCode, message));
            }
        });
    }

    public MutableLiveData<Resource<List<MentionItem>>> getMentionsLiveData() {
        return mentionsLiveData;
    }

    public MutableLiveData<Resource<List<FeedItem>>> getRawMentionsLiveData() {
        return rawMentionsLiveData;
    }

    public MutableLiveData<Resource<Long>> getLatestTimeLiveData() {
        return latestTimeLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        interactor.cleanup();
    }

    public void unsubscribe() {
        interactor.unsubscribe(null);
    }

    public void updateLastTimestamp() {
        MetaDataManager.getInstance().fetchMetaData(new MetaDataManager.MetaDataCallback(null) {
            @Override
            public void onMetaData(Map<String, String> meta) {
                long currentTime = System.currentTimeMillis();
                UserTag tag = MyProfileInteractorImpl.getInstance().getTagByKey("Mention_List_Last_Timestamp");
                if (tag == null) {
                    MyProfileInteractorImpl.getInstance().createUserTag("Mention_List_Last_Timestamp", String.valueOf(currentTime), null);
                } else {
                    MyProfileInteractorImpl.getInstance().updateUserTag(tag, String.valueOf(currentTime), null);
                }
            }
        });
    }
}
