/*
 * Bundles one gallery entry for local use: author name and uid, project name, three file path
 * strings and a FirebasePaintingData reference. Unlike the Firebase classes it has private fields
 * and no mapping annotation. No code here derives any field from the wrapped record, so callers
 * must fill each one.
 */
package com.tellato.gallery_library.data;

public class PublicGalleryData {
    private String authorName;
    private String jsonFilePath;
    private String templateFilePath;
    private String thumbFilePath;
    private String projectName;
    private String authorUid;
    /**
     * Held by reference, so changes made to that record elsewhere show up here too; it stays null
     * until setFirebasePaintingData is called.
     */
    private FirebasePaintingData firebasePaintingData;


    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorUid() {
        return authorUid;
    }

    public FirebasePaintingData getFirebasePaintingData() {
        return firebasePaintingData;
    }

    public String getJsonFilePath() {
        return jsonFilePath;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getTemplateFilePath() {
        return templateFilePath;
    }

    public String getThumbFilePath() {
        return thumbFilePath;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setAuthorUid(String authorUid) {
        this.authorUid = authorUid;
    }

    public void setFirebasePaintingData(FirebasePaintingData firebasePaintingData) {
        this.firebasePaintingData = firebasePaintingData;
    }

    public void setJsonFilePath(String jsonFilePath) {
        this.jsonFilePath = jsonFilePath;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setTemplateFilePath(String templateFilePath) {
        this.templateFilePath = templateFilePath;
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.thumbFilePath = thumbFilePath;
    }

    @Override
    public String toString() {
        // Appends the nested record's own toString, or the text null when no record has been set.
        return "PublicGalleryData{" +
                "authorName='" + authorName + '\'' +
                ", jsonFilePath='" + jsonFilePath + '\'' +
                ", templateFilePath='" + templateFilePath + '\'' +
                ", thumbFilePath='" + thumbFilePath + '\'' +
                ", projectName='" + projectName + '\'' +
                ", authorUid='" + authorUid + '\'' +
                ", firebasePaintingData=" + firebasePaintingData +
                '}';
    }
}
