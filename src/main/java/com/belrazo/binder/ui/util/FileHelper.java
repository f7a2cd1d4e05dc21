/*
 * Answers what the current user may do with a binder file (sign, delete), derives display names,
 * local paths, URIs, icons and collision-free names, tests creation times, and hands files to the
 * publish helper. canSign first checks ownership through isMineOrShared and then applies the
 * feature-flag and page-type rules in canSignEntities. That gating reads process-wide singletons:
 * the current user from MyProfileInteractorImpl and the feature flags from SessionManager.
 * publishEntity stores the file on the shared FilePublishHelper and then triggers its publish
 * call.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.common.util.ListUtils;
import com.belrazo.binder.common.util.LocalFileUtils;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.service.publish.FilePublishHelper;
import com.belrazo.binder.ui.files.BinderPagesProvider;
import com.belrazo.binder.ui.files.FileListItem;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;

import org.apache.commons.io.FilenameUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileHelper {
    /**
     * Decides from the signature file's status code alone. Statuses 0, 30 and 40 always allow
     * signing. Status 20 allows it only when justForMe is true and a request exists whose actor is
     * not the current user. Any other status returns false.
     */
    public static boolean canSignFile(SignatureFile file, boolean justForMe) {
        boolean bCanSign = false;
        int state = file.getStatus();
        switch (state) {
            case 0:
                bCanSign = true;
                break;
            case 20:
                SignatureRequest request = file.getSignatureRequest();
                // A null request short-circuits the whole inner test to true, so the negation
                // makes this branch false and getActor is never called on null.
                if (!(request == null || request.getActor().isMyself())
                        && justForMe) {
                    bCanSign = true;
                }
                break;
            case 30:
            case 40:
                bCanSign = true;
                break;
        }
        return bCanSign;
    }


    private static boolean canSignEntity(FileEntity entity) {
        if (entity == null) {
            return false;
        }
        // Wraps the single entity so one and many entities pass through the same rule set.
        List<FileEntity> list = Arrays.asList(entity);
        return canSignEntities(list);
    }

    /**
     * Every entity must pass, so the first failure returns false. A null list returns false, but
     * an empty list passes and returns true.
     */
    private static boolean canSignEntities(List<FileEntity> list) {
        if (list == null) {
            return false;
        }
        // Flags may be null, and the rules treat that case differently by kind of entity: null
        // flags allow music and the known page types, while the admin fallback still applies to
        // pages of other types.
        FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
        boolean bAppAdmin = MyProfileInteractorImpl.getInstance().getCurrentUser().isAdmin();
        for (FileEntity entity : list) {
            // Music is decided by the attachment name's extension, not by the page type.
            if (isMusicEntity(entity)) {
                // music is allowed when there are no flags, by the feature flag, or for app admin
                if (flags == null || flags.canSignMusic()) {
                    continue;
                }
                // With flags present and canSignMusic false, only an app admin may go on.
                if (!bAppAdmin) {
                    return false;
                }
            } else {
                BinderPage page = entity.getPage();
                if (page != null) {
                    int page_type = page.getPageType();
                    // For types 0, 90, 20 and 70 the matching flag alone decides. Being an app
                    // admin does not override a denying flag here.
                    if (page_type == 0) {
                        if (flags != null) {
                            if (!flags.canSignPageType0()) {
                                return false;
                            }
                        }
                    } else if (page_type == 90) {
                        if (flags != null) {
                            if (!flags.canSignPageType90()) {
                                return false;
                            }
                        }
                    } else if (page_type == 20) {
                        if (flags != null) {
                            if (!flags.canSignPageType20()) {
                                return false;
                            }
                        }
                    } else if (page_type == 70) {
                        if (flags != null) {
                            if (!flags.canSignPageType70()) {
                                return false;
                            }
                        }
                    } else if (page_type != 60) {
                        if (!bAppAdmin) {
                            return false;
                        }
                    }
                } else {
                    if (!bAppAdmin) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Type-20 pages get a stricter rule for users who are not standard users: only the owner may
     * use them, and only when the subtype is 0. In every other case an owner passes, and a
     * non-owner passes only if the current user is a standard user.
     */
    private static boolean isMineOrShared(FileEntity entity) {
        if (entity==null) {
            return false;
        }
        boolean owner = isOwnedByMe(entity);
        BinderPage page = entity.getPage();
        if (page!=null && page.getPageType()== 20) {
            if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser()) {
                if (owner) {
                    return page.getSubType() == 0;
                } else {
                    return false;
                }
            }
        }
        return owner?true:MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser();
    }

    /**
     * Ownership or sharing is checked before the flag and page-type rules, so a file that fails
     * the first check never reads the feature flags.
     */
    public static boolean canSign(FileEntity entity) {
        if (entity==null) {
            return false;
        }
        if (isMineOrShared(entity)) {
            return canSignEntity(entity);
        } else {
            return false;
        }
    }

    /**
     * Goes through isOwnedByMe, which calls getOwner without a null check, so file must not be
     * null.
     */
    public static boolean isMyPendingFile(SignatureFile file) {
        boolean owner = isOwnedByMe(file);
        return owner && !file.isCompleted();
    }

    public static boolean hasSignedFile(SignatureFile file) {
        return file.isCompleted() && file.getSignedFile()!=null;
    }

    public static boolean isMyPendingSignature(SignatureFile file) {
        boolean owner = isOwnedByMe(file);
        return owner && !file.isCompleted();
    }

    public static boolean hasSignedCopy(SignatureFile file) {
        return file.isCompleted() && file.getSignedFile()!=null;
    }

    /**
     * Strips any directory part and the last extension. For example, "Report.final.pdf" gives
     * "Report.final".
     */
    public static String getDisplayName(BaseEntity entity) {
        String name = getEntityName(entity);
        if (!TextUtils.isEmpty(name)) {
            return FilenameUtils.getBaseName(name);
        } else {
            return "";
        }
    }

    /**
     * For a FileEntity the stored name wins. Only an empty name falls back to the page's name.
     * Types not listed here, and null, give an empty string.
     */
    public static String getEntityName(BaseEntity entity) {
        if (entity==null) {
            return "";
        } else if (entity instanceof BinderPage) {
            BinderPage page = (BinderPage)entity;
            return ChatLinkUtils.getPageName(page);
        } else if (entity instanceof Folder) {
                    Folder folder = (Folder) entity;
                    return folder.getName();
        }else if (entity instanceof FileEntity) {
            FileEntity fileEntity = (FileEntity)entity;
            String fileName = fileEntity.getName();
            if (!TextUtils.isEmpty(fileName))
                return fileName;
            // if file name is null/empty, use the name of BinderPage
            BinderPage page = fileEntity.getPage();
            if (page!=null) {
                return ChatLinkUtils.getPageName(page);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }


    /**
     * Tries three places in order: the local path, then the signed copy's local path (for
     * signature files only), then the page path. A null entity skips the fallbacks and returns
     * whatever getLocalPath gave.
     */
    public static String getFilePath(FileEntity entity) {
        String path = LocalFileUtils.getLocalPath(entity);
        if (TextUtils.isEmpty(path) && entity!=null) {
            if (entity instanceof SignatureFile) {
                path = LocalFileUtils.getSignedLocalPath((SignatureFile)entity);
            }
            if (TextUtils.isEmpty(path))
                return ChatLinkUtils.getPagePath(entity.getPage());
        }
        return path;
    }

    /**
     * Matching ignores case, and a null extension matches nothing, so it gets the generic icon.
     */
    public static int getFileIconResId(String extension) {
        int mIconResId = R.drawable.ic_file_generic;
        if ("wav".equalsIgnoreCase(extension) ||
                "mp3".equalsIgnoreCase(extension) ||
                "wma".equalsIgnoreCase(extension) ||
                "ra".equalsIgnoreCase(extension) ||
                "midi".equalsIgnoreCase(extension) ||
                "ogg".equalsIgnoreCase(extension) ||
                "ape".equalsIgnoreCase(extension) ||
                "flac".equalsIgnoreCase(extension)) {
            mIconResId = R.drawable.ic_file_music;
        } else if ("rar".equalsIgnoreCase(extension) ||
                "zip".equalsIgnoreCase(extension) ||
                "7z".equalsIgnoreCase(extension) ||
                "gz".equalsIgnoreCase(extension)) {
            mIconResId = R.drawable.ic_file_zip;
        }
        return mIconResId;
    }

    /**
     * Adds "_1", "_2" and so on before the last extension until the name is free. For example,
     * "a.txt" against ["a.txt", "a_1.txt"] tries "a_1.txt" (taken) and returns "a_2.txt". A name
     * that is absent from names comes back unchanged.
     */
    public static String getUniqueName(String name, List<String> names) {
        // This check runs before the empty-name check, so an empty name with an empty list is
        // returned as it is, not as "".
        if (ListUtils.isEmpty(names)) {
            return name;
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        int samePosition = -1;
        String extension = "";
        String nameWithoutExtension = name;
        int position = name.lastIndexOf(".");
        if (position >= 0) {
            nameWithoutExtension = name.substring(0, position);
            // A trailing dot leaves the extension empty. For example, "a." has position 1 and
            // length 2, which is less than 3, so it becomes "a_1.".
            if (name.length() >= position + 2) {
                extension = name.substring(position + 1);
            }
        }
        int i = 0;
        List<String> sameStartNames = new ArrayList<>();
        for (String n : names) {
            if (name.equals(n)) {
                samePosition = i;
            } else if (n.startsWith(nameWithoutExtension)) {
                sameStartNames.add(n);
            }
            i++;
        }
        if (samePosition < 0) {
            return name;
        }
        i = 1;
        // Ends because sameStartNames is finite, so some counter value produces a candidate that
        // is not in it.
        while (true) {
            String uniqueName;
            if (position >= 0) {
                uniqueName = nameWithoutExtension + "_" + i + "." + extension;
            } else {
                uniqueName = name + "_" + i;
            }
            if (!sameStartNames.contains(uniqueName)) {
                name = uniqueName;
                break;
            }
            i++;
        }
        return name;
    }

    public static String getUniqueNameFor(String name, List<FileEntity> list) {
        if (ListUtils.isEmpty(list)) {
            return name;
        }

        List<String> names = new ArrayList<>(list.size());
        for (FileEntity f : list) {
            names.add(f.getName());
        }
        return getUniqueName(name, names);
    }

    /**
     * Each entity is resolved against the same names list, and the results are not added to it, so
     * each result depends only on that entity's own name.
     */
    public static List<String> getUniqueNames(List<FileEntity> entities, List<String> names) {
        List<String> results = new ArrayList<>(entities.size());
        String uniqueName;
        for (FileEntity entity : entities) {
            uniqueName = FileHelper.getUniqueName(entity.getName(), names);
            results.add(uniqueName);
        }
        return results;
    }

    /**
     * Unlike getFilePath, there is no signed-copy step. The fallback goes straight to the page
     * URI.
     */
    public static String getFileUri(FileEntity entity) {
        String uri = LocalFileUtils.getLocalPath(entity);
        if (TextUtils.isEmpty(uri) && entity!=null) {
            uri = ChatLinkUtils.getPageUri(entity.getPage());
        }
        return uri;
    }

    /**
     * Returns true at the first page that has at least one element. Null pages or null element
     * lists count as no links.
     */
    public static boolean hasLinkedItems(BinderPagesProvider binderPagesProvider, FileEntity entity) {
        if (binderPagesProvider==null || entity==null)
            return false;

        List<BinderPage> pages = entity.getPages();
        if (pages!=null) {
            for (BinderPage page : pages) {
                List<PageElement> items = binderPagesProvider.getElements(page);
                if (items != null && items.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A duration of -1 disables the window. The absolute difference means a creation time ahead of
     * the server clock also counts. For example, now 10000, created 4000, duration 5000 gives 6000
     * > 5000, so the result is false.
     */
    public static boolean isEntityCreatedWithin(FileEntity entity, long duration) {
        if (entity==null) {
            return false;
        }

        long curTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppProxyServerTime();
        if (duration != -1 && Math.abs(curTime - entity.getCreatedTime()) > duration) {
            return false;
        }
        return true;
    }

    /**
     * Same window test as isEntityCreatedWithin, applied to a list item's creation time.
     */
    public static boolean isItemCreatedWithin(FileListItem item, long duration) {
        if (item==null) {
            return false;
        }

        long curTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppProxyServerTime();
        if (duration != -1 && Math.abs(curTime - item.getCreatedTime()) > duration) {
            return false;
        }
        return true;
    }

    /**
     * The caller must pass a non-null entity. Only a missing owner is handled here.
     */
    private static boolean isOwnedByMe(FileEntity entity) {
        UserEntity2 owner = entity.getOwner();
        if (owner==null) {
            return false;
        }
        return owner.isMyself();
    }

    /**
     * A file the user added may be deleted by the user.
     */
    public static boolean isDeletable(FileEntity entity) {
        return entity != null && isOwnedByMe(entity);
    }

    /**
     * A signature file may be deleted by its owner until everyone has signed.
     */
    public static boolean isSignFileDeletable(SignatureFile file) {
        return file != null && !file.isSigned() && file.getOwner() != null && file.getOwner().isMyself();
    }

    public static boolean isMusicEntity(FileEntity entity) {
        return isMusicType(entity.getAttachment());
    }

    public static boolean isMusicType(com.belrazo.binder.model.entity.Attachment2 attachment) {
        if (attachment!=null) {
            return isMusicName(attachment.getName());
        } else {
            return false;
        }
    }

    private static boolean isMusicName(String name) {
        if (name!=null && !TextUtils.isEmpty(name)) {
            String extension = MimeTypes.getExtension(name).toLowerCase();
            return extension != null?MimeTypes.isAudio(extension):false;
        } else  {
            return false;
        }
    }

    /**
     * The file must be set on the shared FilePublishHelper before publish, because publish reads
     * what was last set. Signature files always pass false for linked items. Other files pass the
     * result of hasLinkedItems.
     */
    public static void publishEntity(BinderPagesProvider binderPagesProvider, FileEntity entity, String msg) {
        boolean has_linked_item = false;
        if (entity instanceof SignatureFile) {
            FilePublishHelper.getInstance().setSignatureFile((SignatureFile)entity);
            FilePublishHelper.getInstance().publish(true, false, msg, 2);
        } else {
            has_linked_item = FileHelper.hasLinkedItems(binderPagesProvider, entity);
            FilePublishHelper.getInstance().setFile(entity);
            FilePublishHelper.getInstance().publish(true, has_linked_item, msg, 3);
        }
    }
}
