/*
 * String constants for the content-type values of analytics events. Fields of an interface are
 * implicitly public, static and final, so callers read them as Analytics.NAME without implementing
 * the interface.
 */
package com.galneto.healthcare.milo.auth.helpers.analytics;

public interface Analytics {
    String CONTENT_TYPE_RELEASE_NOTES = "RELEASE_NOTES";
    String CONTENT_TYPE_NAVIGATION_OPEN = "NAVIGATION_OPEN";
    String CONTENT_TYPE_NAVIGATION_OPEN_LIST_ITEM = "NAVIGATION_OPEN_LIST_ITEM";
    String CONTENT_TYPE_NAVIGATION_PAGER_SELECTION = "NAVIGATION_PAGER_SELECTION";
    String CONTENT_TYPE_NAVIGATION_DRAWER_ITEM_SELECTED = "NAVIGATION_DRAWER_ITEM_SELECTED";
    String CONTENT_TYPE_NAVIGATION_EXTERNAL = "NAVIGATION_EXTERNAL";
    /**
     * The value carries a NAVIGATION_DRAWER_ prefix that the constant's name lacks, so anything
     * matching recorded events must use the value string rather than the name.
     */
    String CONTENT_TYPE_FEEDBACK_SEND = "NAVIGATION_DRAWER_FEEDBACK_SEND";
    String CONTENT_TYPE_UI_REFRESH = "UI_REFRESH";
    String CONTENT_TYPE_UI_ADD = "UI_ADD";
    String CONTENT_TYPE_UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    String CONTENT_TYPE_UPDATE_RECOMMENDED = "UPDATE_RECOMMENDED";
    String CONTENT_TYPE_UPDATE_REQUIRED = "UPDATE_REQUIRED";
    String CONTENT_TYPE_WHAT_IS_NEW = "WHAT_IS_NEW";
}
