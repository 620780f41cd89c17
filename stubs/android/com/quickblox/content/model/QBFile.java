// Stand-in for the QuickBlox SDK's uploaded file (not served here): its id and a file:// URL.
package com.quickblox.content.model;

public class QBFile {

    private final Integer id;
    private final String publicUrl;

    public QBFile(Integer id, String publicUrl) {
        this.id = id;
        this.publicUrl = publicUrl;
    }

    public Integer getId() {
        return id;
    }

    public String getPublicUrl() {
        return publicUrl;
    }
}
