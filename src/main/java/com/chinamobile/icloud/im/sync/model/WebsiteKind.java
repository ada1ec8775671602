package com.chinamobile.icloud.im.sync.model;

public class WebsiteKind extends DataKind {

    /**
     * The url is stored in the inherited value field.
     */
    public String getUrl() {
        return value;
    }

    public void setUrl(String url) {
        this.value = url;
    }
}
