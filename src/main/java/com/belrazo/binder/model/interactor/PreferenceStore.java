/*
 * Declares synchronous getters for an int setting with a default, a localized string built from a
 * pattern and params, local paths of the cover, logos and recording watermark, and a logo-hiding
 * flag. The cover and four logos also have asynchronous downloads that report through
 * BaseEntity.EntityCallback; the watermark has none.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;

/**
 * Read access to the org's stored branding: tag values, logos, cover and watermark, and their
 * downloads.
 */
public interface PreferenceStore {

    int getIntValue(String key, int defValue);

    void cleanup();

    String getLocalizedString(String pattern, String params);

    String getBinderCoverPath();

    String getWhiteSquareLogo();

    String getWhiteRectangleLogo();

    String getColorSquareLogo();

    String getWhitePowerByLogo();

    String getRecordWaterMarkPath();

    boolean isHideBelrazoLogo();

    void downloadBinderCover(BaseEntity.EntityCallback callback);

    void downloadWhiteSquareLogo(BaseEntity.EntityCallback callback);

    void downloadWhiteRectangleLogo(BaseEntity.EntityCallback callback);

    void downloadColorSquareLogo(BaseEntity.EntityCallback callback);

    void downloadWhitePowerByLogo(BaseEntity.EntityCallback callback);
}
