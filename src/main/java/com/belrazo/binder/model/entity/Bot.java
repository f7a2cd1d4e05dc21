/*
 * Holds a bot's name and URL in plain fields and looks up a resolved form of the URL through the
 * profile interactor's app-resource read.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import org.apache.commons.lang3.StringUtils;

public class Bot extends BaseEntity {

    private String name;
    private String url;
    private String resolvedUrl;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName(){
        return this.name;
    }

    @Override
    public String toString() {
        return "Bot{" +
                "mName='" + name + '\'' +
                ", mUrl='" + url + '\'' +
                '}';
    }

    /**
     * Returns whatever resolvedUrl holds at the moment of return. The read's callback overwrites
     * it on completion, an error leaves it unchanged, and a null or empty url skips the read.
     */
    public String resolveUrl() {
        if (!StringUtils.isEmpty(url)) {
            MyProfileInteractorImpl.getInstance().readAppResource(url, new Callback<String>() {
                @Override
                public void onCompleted(String data) {
                    resolvedUrl = data;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
        return resolvedUrl;
    }
}
