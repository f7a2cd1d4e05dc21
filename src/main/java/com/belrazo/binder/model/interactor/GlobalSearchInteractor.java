/*
 * Defines a global search contract and the value types that travel with it: a caller builds a
 * SearchCriteria with chained setters, search() sends it, and the answer comes back through the
 * Callback as a SearchResult holding Item rows. SearchCriteria.toJson flattens keyword, category,
 * DateRange, paging and any SearchFilter pairs into one JSON object. Item keeps the raw fields of
 * a hit and turns them into model objects on demand through getEntity and getInnerBoard. The
 * setters on Item and SearchResult, and toJson, are package-private, so only code in this package
 * fills and reads them.
 */
package com.belrazo.binder.model.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetEntity;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface GlobalSearchInteractor {

    void search(GlobalSearchInteractor.SearchCriteria criteria, Callback<GlobalSearchInteractor.SearchResult> callback);

    void cleanup();

    void removeHistory(String sequence);
    /**
     * the date range of search
     */
    public class DateRange implements Parcelable {
        /**
         * Both bounds are stored as given; nothing checks that fromTime is not after toTime, and
         * toJson sends them unchanged as from_time and to_time.
         */
        private long fromTime;
        private long toTime;

        public DateRange(long from, long to) {
            this.fromTime = from;
            this.toTime = to;
        }

        public long getFromTime() {
            return fromTime;
        }

        public long getToTime() {
            return toTime;
        }

        @Override
        public String toString() {
            return "DateRange{" +
                    "from=" + fromTime +
                    ", to=" + toTime +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes fromTime then toTime; the Parcel constructor reads them back in the same order,
         * so the two must change together or the values swap.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.fromTime);
            dest.writeLong(this.toTime);
        }

        public DateRange(Parcel in) {
            this.fromTime = in.readLong();
            this.toTime = in.readLong();
        }

        public static final Creator<DateRange> CREATOR = new Creator<DateRange>() {
            public DateRange createFromParcel(Parcel source) {
                return new DateRange(source);
            }

            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };
    }


    /**
     * One search hit. The type string picks both the entity class that getEntity builds and
     * whether getInnerBoard returns anything.
     */
    class Item {
        private String boardId;
        private String type;
        private MeetEntity innerBoard;
        private String entityId;
        private long feedSequence;
        private String title;
        private String userBoardId;

        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setTitle(String title) {
            this.title = title;
        }

        void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "boardId='" + boardId + '\'' +
                    ", userBoardId='" + userBoardId + '\'' +
                    ", innerBoard=" + innerBoard +
                    ", feedSequence=" + feedSequence +
                    ", type='" + type + '\'' +
                    '}';
        }

        public String getBoardId() {
            return boardId;
        }

        public BaseEntity getEntity() {
            BaseEntity entity = null;
            if ("comment".equals(type) ||
                    "page_comment".equals(type) ||
                    "todo_comment".equals(type) ||
                    "reply_comment".equals(type)) {
                entity = new PostEntity();
            } else if ("file".equals(type)) {
                entity = new FileEntity();
            } else if ("todo".equals(type)) {
                entity = new BinderTodo();
            } else if ("session".equals(type) ||
                    "user_board".equals(type)) {
                entity = new UserBinder();
            } else if ("transaction".equals(type)) {
                entity = new BaseItem();
            } else if ("signature".equals(type)) {
                entity = new SignatureFile();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
            }

            // Session kinds always have an entity by this point, so only the other branch needs
            // the null guard, which is what lets an unknown type fall through to return null.
            if ("session".equals(type) ||
                    "user_board".equals(type)) {
                entity.setId(entityId);
                entity.setObjectId(userBoardId);
            } else {
                if (entity != null) {
                    entity.setId(entityId);
                    entity.setObjectId(title);
                }
            }

            return entity;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        public MeetEntity getInnerBoard() {
            if ("session".equals(type)) {
                // sessions have no inner board; their details come from getEntity()
                return null;
            }

            // Built lazily from entityId and cached, so repeated calls return the same MeetEntity;
            // a later setEntityId does not reach a board that was already built.
            if (innerBoard == null) {
                innerBoard = new MeetEntity();
                innerBoard.setId(entityId);
            }
            return innerBoard;
        }

        public String getType() {
            return type;
        }

    }

    /**
     * Key-value pairs merged into the criteria JSON. A repeated key replaces the earlier value,
     * and the HashMap keeps no order, so entries come out in arbitrary order.
     */
    class SearchFilter {
        private Map<String, String> filters;

        public SearchFilter() {
            filters = new HashMap<>(5);
        }

        public SearchFilter addFilter(String key, String value) {
            filters.put(key, value);
            return this;
        }

        /**
         * Returns the map's live entry set, not a copy.
         */
        Set<Map.Entry<String, String>> getEntries() {
            return filters.entrySet();
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "filters=" + filters +
                    '}';
        }
    }

    class SearchCriteria {
        private String keyword;
        private String category;
        private DateRange dateRange;
        private SearchFilter filter;
        private int startIndex;
        /**
         * Paging defaults: startIndex starts at 0 and pageSize at 40 unless the setters change
         * them.
         */
        private int pageSize = 40;
        private String sequence;

        public SearchCriteria(String sequence) {
            this.sequence = sequence;
        }

        public SearchCriteria setCategory(String category) {
            this.category = category;
            return this;
        }


        public SearchCriteria setDateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        /**
         * Creates the filter on first use, so a criteria without filters adds no extra keys.
         */
        public SearchCriteria addFilter(String key, String value) {
            if (filter == null) {
                filter = new SearchFilter();
            }
            filter.addFilter(key, value);
            return this;
        }

        public SearchCriteria setKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public SearchCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        /**
         * sequence is added only when non-empty. keyword and category are put even when null, and
         * with org.json a null value removes the key, so a null keyword is simply absent. Filter
         * pairs are written last and overwrite earlier keys of the same name:
         * addFilter("page_size", "10") replaces the numeric 40 with the string "10". A
         * JSONException is only printed, and whatever was put before it is still returned.
         */
        JSONObject toJson() {
            JSONObject data = new JSONObject();
            try {
                if (!TextUtils.isEmpty(sequence)) {
                    data.put("sequence", sequence);
                }
                data.put("keyword", keyword);
                data.put("category", category);
                if (dateRange != null) {
                    data.put("from_time", dateRange.fromTime);
                    data.put("to_time", dateRange.toTime);
                }
                data.put("start_index", startIndex);
                data.put("page_size", pageSize);
                if (this.filter != null) {
                    for (Map.Entry<String, String> e : filter.getEntries()) {
                        data.put(e.getKey(), e.getValue());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public String toString() {
            return "Criteria{" +
                    "keyword='" + keyword + '\'' +
                    ", category='" + category + '\'' +
                    ", pageNumber=" + startIndex +
                    ", pageSize=" + pageSize +
                    ", filter=" + filter +
                    ", dateRange=" + dateRange +
                    ", id='" + sequence + '\'' +
                    '}';
        }
    }

     class SearchResult {
        /**
         * Stays -1 until setSequence is called, marking a result whose sequence was never set.
         */
        private int sequence = -1;
        private List<Item> items;

        public SearchResult() {
            items = new ArrayList<>();
        }

        void addItem(Item item) {
            this.items.add(item);
        }

        public int getSequence() {
            return sequence;
        }

        public List<Item> getItems() {
            return items;
        }

        void setSequence(int sequence) {
            this.sequence = sequence;
        }

        void setNextToken(String nextPageToken) {
        }
    }
}
