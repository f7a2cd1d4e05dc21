/*
 * Serves contact lookups by combining one shared RelationCache, which the other three
 * collaborators are built on, with a paging and search service, a collaborator store and a contact
 * cache. Remote paging, keyword search and lookup by id go to the OrgMemberCache and answer
 * through listeners or callbacks. Local reads copy the stores' lists, and keyword searches filter
 * those copies in memory. The deprecated sorted variants reorder a copy by a name-based key.
 * clear() tears the four objects down, ending with the shared store.
 */
package com.belrazo.core;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class ContactManager {
   private final RelationCache memberStore;
   private final ContactCollaboratorSync binderUserStore;
   private final OrgMemberCache syncManager;
   private final ContactCache contactCache;

   /**
    * Case-insensitive substring test over nine fields. containsIgnoreCase returns false when
    * either side is null, so null fields never match and a null keyword matches nobody. An empty
    * keyword matches any user with at least one non-null field among the nine.
    */
   private static boolean matchesKeyword(String keyword, UserEntity2 user) {
      return StringUtils.containsIgnoreCase(user.getFirstName(), keyword) || StringUtils.containsIgnoreCase(user.getLastName(), keyword) || StringUtils.containsIgnoreCase(user.getName(), keyword) || StringUtils.containsIgnoreCase(user.getAlias(), keyword) || StringUtils.containsIgnoreCase(user.getEmail(), keyword) || StringUtils.containsIgnoreCase(user.getPhoneNumber(), keyword) || StringUtils.containsIgnoreCase(user.getWorkPhoneNumber(), keyword) || StringUtils.containsIgnoreCase(user.getTitle(), keyword) || StringUtils.containsIgnoreCase(user.getUniqueId(), keyword);
   }

   /**
    * memberStore must be built first, because the other three collaborators are all constructed on
    * top of it.
    */
   ContactManager(BinderSdk sdk, BinderManager binderManager) {
      this.memberStore = new RelationCache(sdk);
      this.binderUserStore = new ContactCollaboratorSync(sdk, this.memberStore);
      this.contactCache = new ContactCache(binderManager, this.memberStore);
      this.syncManager = new OrgMemberCache(sdk, this.memberStore);
   }

   /**
    * The shared memberStore is cleaned last, after the three objects that were constructed with
    * it.
    */
   void clear() {
      this.syncManager.release();
      this.contactCache.cleanup();
      this.binderUserStore.stop();
      this.memberStore.cleanup();
   }

   ContactCache getContactCache() {
      return this.contactCache;
   }

   public boolean isBinderUser(UserEntity2 user) {
      return this.binderUserStore.hasCollaborator(user);
   }

   /**
    * Delegates paging to the OrgMemberCache: cursor says where to continue, and results and errors
    * arrive asynchronously through the listener.
    */
   public void syncBinderUsers(ContactManager.ContactFilter filter, long cursor, ContactManager.ContactListener listener) {
      this.syncManager.retrievePage(filter, cursor, listener);
   }

   /**
    * Reads the OrgMemberCache's cached entries through the listener rather than paging remotely.
    */
   public void syncOrgMembers(ContactManager.ContactFilter filter, ContactManager.ContactListener listener) {
      this.syncManager.listCached(filter, listener);
   }

   @Deprecated
   public List<BinderMember> getBinderUsersSorted() {
      // Copies the store and then reorders the copy; the store's own order is untouched.
      Collection users = this.getBinderUsers();
      return this.toSortedList(users);
   }

   @Deprecated
   public List<UserRelation> getOrgMembersSorted() {
      Collection members = this.getOrgMembers();
      return this.toSortedList(members);
   }

   /**
    * Returns a new list each call, so callers may change it without affecting the shared store.
    */
   public List<UserRelation> getOrgMembers() {
      return new ArrayList(this.memberStore.getItems());
   }

   public List<BinderMember> getBinderUsers() {
      return new ArrayList(this.binderUserStore.getCollaborators());
   }

   public void syncContactsByKeyword(String keyword, ContactManager.ContactFilter filter, long cursor, ContactManager.ContactListener listener) {
      this.syncManager.search(keyword, filter, cursor, listener);
   }

   /**
    * Answers asynchronously through the callback with contacts for the given ids.
    */
   public void fetchContacts(List<String> ids, Callback<List<Contact>> callback) {
      this.syncManager.findMembersByIds(ids, callback);
   }

   @Deprecated
   public List<BinderMember> searchBinderUsersSorted(String keyword) {
      Collection users = this.searchBinderUsers(keyword);
      return this.toSortedList(users);
   }

   @Deprecated
   public List<UserRelation> searchOrgMembersSorted(String keyword) {
      Collection members = this.searchOrgMembers(keyword);
      return this.toSortedList(members);
   }

   /**
    * Wraps each user in a ContactEntry so its sort key is built once rather than on every
    * comparison. It sorts case-insensitively by that key, then unwraps the users in sorted order.
    * Collections.sort is stable, so users with equal keys keep their input order. Example: keys
    * "bob" and "Alice Smith" give Alice first, and an empty key sorts before any non-empty one.
    */
   private <T extends UserEntity2> List<T> toSortedList(Collection<T> users) {
      ArrayList entries = new ArrayList(users.size());
      Iterator userIterator = users.iterator();

      while(userIterator.hasNext()) {
         UserEntity2 user = (UserEntity2)userIterator.next();
         entries.add(new ContactManager.ContactEntry(user));
      }

      Collections.sort(entries, new Comparator<ContactManager.ContactEntry<T>>() {
         @Override
         public int compare(ContactManager.ContactEntry<T> first, ContactManager.ContactEntry<T> second) {
            return first.sortKey.compareToIgnoreCase(second.sortKey);
         }
      });
      ArrayList sorted = new ArrayList(users.size());
      Iterator entryIterator = entries.iterator();

      while(entryIterator.hasNext()) {
         ContactManager.ContactEntry entry = (ContactManager.ContactEntry)entryIterator.next();
         sorted.add(entry.user);
      }

      return sorted;
   }

   /**
    * Hidden members are skipped even when they match. Survivors keep the store's order.
    */
   public List<BinderMember> searchBinderUsers(String keyword) {
      List collaborators = this.binderUserStore.getCollaborators();
      ArrayList result = new ArrayList(collaborators.size());
      Iterator iterator = collaborators.iterator();

      while(iterator.hasNext()) {
         BinderMember member = (BinderMember)iterator.next();
         if (!member.isHidden() && matchesKeyword(keyword, member)) {
            result.add(member);
         }
      }

      return result;
   }

   /**
    * Works on the copy from getOrgMembers, with the same hidden check and keyword match as
    * searchBinderUsers.
    */
   public List<UserRelation> searchOrgMembers(String keyword) {
      List members = this.getOrgMembers();
      ArrayList result = new ArrayList(members.size());
      Iterator iterator = members.iterator();

      while(iterator.hasNext()) {
         UserRelation member = (UserRelation)iterator.next();
         if (!member.isHidden() && matchesKeyword(keyword, member)) {
            result.add(member);
         }
      }

      return result;
   }

   public void addBinderUserListener(BinderListener<BinderMember> listener) {
      this.binderUserStore.addListener(listener);
   }

   public void addOrgMemberListener(BinderListener<UserRelation> listener) {
      this.memberStore.addListener(listener);
   }

   public void removeBinderUserListener(BinderListener<BinderMember> listener) {
      this.binderUserStore.removeListener(listener);
   }

   public void removeOrgMemberListener(BinderListener<UserRelation> listener) {
      this.memberStore.removeListener(listener);
   }

   /**
    * Passed through unchanged to the OrgMemberCache calls, which use it to accept or reject users.
    */
   public interface ContactFilter {
      boolean matches(UserEntity2 user);
   }

   /**
    * Receives one page of users from a sync or search call, with a more-available flag and a
    * cursor value, or an error code and message.
    */
   public interface ContactListener {
      void onSuccess(List<UserEntity2> users, boolean hasMore, long cursor);

      void onError(int code, String message);
   }

   /**
    * Pairs a user with its precomputed sort key for toSortedList.
    */
   private static class ContactEntry<T extends UserEntity2> {
      T user;
      String sortKey;

      ContactEntry(T user) {
         this.user = user;
         this.sortKey = buildSortKey(user);
      }

      /**
       * Picks the first usable text, in this order: first name (plus a space and the last name
       * when the last name is present), then the display name, then the email, else "". Examples:
       * "Ann" with "Lee" gives "Ann Lee"; "Ann" with no last name gives "Ann"; a last name without
       * a first name is ignored and the display name is used.
       */
      private static String buildSortKey(UserEntity2 user) {
         String firstName = user.getFirstName();
         if (!TextUtils.isEmpty(firstName)) {
            String lastName = user.getLastName();
            return TextUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
         } else {
            String displayName = user.getName();
            if (!TextUtils.isEmpty(displayName)) {
               return displayName;
            } else {
               String email = user.getEmail();
               return !TextUtils.isEmpty(email) ? email : "";
            }
         }
      }
   }
}
