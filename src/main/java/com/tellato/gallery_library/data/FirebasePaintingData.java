/*
 * Holds one painting record as mapped to and from Firebase Realtime Database. Public fields with
 * matching getters and setters carry the name, author, template and file URLs, status, counters,
 * like and view maps, a date and a screen size. The database mapper fills an instance through its
 * no-argument constructor and these properties, and toString prints every field for logging.
 * Nothing in the class links one field to another, so callers must update related values together.
 */
package com.tellato.gallery_library.data;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Database children that match no property here are ignored on read rather than reported.
 */
@IgnoreExtraProperties
public class FirebasePaintingData {
    public String dataKey;
    public String projectName;
    public String projectAuthor;
    public String projectAuthorUID;
    /**
     * Its getter is isLocalTemplate() and its setter is setLocalTemplate(), unlike the plain
     * get/set pairs of the other fields.
     */
    public boolean isLocalTemplate;
    public String localTemplatePath;
    public String templateUrl;
    public String projectJsonUrl;
    public String thumbnailUrl;
    public int projectStatusId;
    /**
     * Stored separately from the likes map; nothing in this class recomputes it from likes.size(),
     * so both must be changed together to stay consistent.
     */
    public int likesCount;
    public int downloadsCount;
    /**
     * Initialised to empty maps so a newly built or partly read object has non-null likes and
     * views; only setLikes or setViews with null can make them null.
     */
    public Map<String, Boolean> likes = new HashMap<>();
    public Map<String, Boolean> views = new HashMap<>();
    public long date;
    public float screenWidth;
    public float screenHeight;

    public String getDataKey() {
        return dataKey;
    }

    public long getDate() {
        return date;
    }

    public int getDownloadsCount() {
        return downloadsCount;
    }

    /**
     * Returns the stored map itself, not a copy, so edits through it change this object and
     * anything later written from it.
     */
    public Map<String, Boolean> getLikes() {
        return likes;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public String getLocalTemplatePath() {
        return localTemplatePath;
    }

    public String getProjectAuthor() {
        return projectAuthor;
    }

    public String getProjectAuthorUID() {
        return projectAuthorUID;
    }

    public String getProjectJsonUrl() {
        return projectJsonUrl;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getProjectStatusId() {
        return projectStatusId;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Map<String, Boolean> getViews() {
        return views;
    }

    public boolean isLocalTemplate() {
        return isLocalTemplate;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDownloadsCount(int downloadsCount) {
        this.downloadsCount = downloadsCount;
    }

    /**
     * Replaces the map by reference; later changes to the caller's map show up here.
     */
    public void setLikes(Map<String, Boolean> likes) {
        this.likes = likes;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public void setLocalTemplate(boolean localTemplate) {
        isLocalTemplate = localTemplate;
    }

    public void setLocalTemplatePath(String localTemplatePath) {
        this.localTemplatePath = localTemplatePath;
    }

    public void setProjectAuthor(String projectAuthor) {
        this.projectAuthor = projectAuthor;
    }

    public void setProjectAuthorUID(String projectAuthorUID) {
        this.projectAuthorUID = projectAuthorUID;
    }

    public void setProjectJsonUrl(String projectJsonUrl) {
        this.projectJsonUrl = projectJsonUrl;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProjectStatusId(int projectStatusId) {
        this.projectStatusId = projectStatusId;
    }

    public void setScreenHeight(float screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(float screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setViews(Map<String, Boolean> views) {
        this.views = views;
    }

    @Override
    public String toString() {
        // Includes both maps in full, so the output grows with the number of likes and views.
        return "FirebasePaintingData{" +
                "dataKey='" + dataKey + '\'' +
                ", projectName='" + projectName + '\'' +
                ", projectAuthor='" + projectAuthor + '\'' +
                ", projectAuthorUID='" + projectAuthorUID + '\'' +
                ", isLocalTemplate=" + isLocalTemplate +
                ", localTemplatePath='" + localTemplatePath + '\'' +
                ", templateUrl='" + templateUrl + '\'' +
                ", projectJsonUrl='" + projectJsonUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", projectStatusId=" + projectStatusId +
                ", likesCount=" + likesCount +
                ", downloadsCount=" + downloadsCount +
                ", likes=" + likes +
                ", views=" + views +
                ", date=" + date +
                ", screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                '}';
    }
}
