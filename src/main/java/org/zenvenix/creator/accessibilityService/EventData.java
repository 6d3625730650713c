/*
 * Holds one captured step element as a plain bean: each field has a getter and setter, and no
 * method does more than read or write its field. Gson and Java serialization both copy these
 * fields, so the field set itself is the format both of them share.
 */
package org.zenvenix.creator.accessibilityService;

import java.io.Serializable;

import org.zenvenix.creator.restapi.model.ICSDKSmartTipInfo;

/**
 * One captured element of a step, stored as the step's step_settings JSON (Gson) and handed
 * between screens as a Serializable extra. left/top/right/bottom are the element's bounds on the
 * captured screen, in screenshot pixels.
 */
public class EventData implements Serializable {
    /**
     * The activity, view id, view class and view text are stored as captured strings, and any of
     * them may be null when a capture lacks it.
     */
    private String activityClassName;
    private String viewIdName;
    private String viewClassName;
    private String viewText;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private String stepTitle;
    private String stepDescription;
    /**
     * Gson maps fields by name, so the JSON keys are these snake_case names. Renaming a field
     * changes its key, and JSON stored under the old key would then stay unread.
     */
    private String tour_id;
    private String application_id;
    private String step_id;
    private String step_order;
    private String message_position;
    /**
     * The -1 remains whenever delay is never set. That includes JSON without a delay key, since
     * Gson builds the object through the implicit no-argument constructor, which runs this
     * initializer.
     */
    private int delay = -1;
    private String image_message_step;
    private String audioUrl;
    /**
     * Java serialization of an EventData with a non-null smartTipInfo needs ICSDKSmartTipInfo to
     * be Serializable too, or writing it throws NotSerializableException.
     */
    private ICSDKSmartTipInfo smartTipInfo;

    public String getActivityClassName() {
        return activityClassName;
    }

    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public String getViewIdName() {
        return viewIdName;
    }

    public void setViewIdName(String viewIdName) {
        this.viewIdName = viewIdName;
    }

    public String getViewClassName() {
        return viewClassName;
    }

    public void setViewClassName(String viewClassName) {
        this.viewClassName = viewClassName;
    }

    public String getViewText() {
        return viewText;
    }

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public String getStepTitle() {
        return stepTitle;
    }

    public void setStepTitle(String stepTitle) {
        this.stepTitle = stepTitle;
    }

    public String getStepDescription() {
        return stepDescription;
    }

    public void setStepDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public String getTour_id() {
        return tour_id;
    }

    public void setTour_id(String tour_id) {
        this.tour_id = tour_id;
    }

    public String getApplication_id() {
        return application_id;
    }

    public void setApplication_id(String application_id) {
        this.application_id = application_id;
    }

    public String getStep_id() {
        return step_id;
    }

    public void setStep_id(String step_id) {
        this.step_id = step_id;
    }

    public String getStep_order() {
        return step_order;
    }

    public void setStep_order(String step_order) {
        this.step_order = step_order;
    }

    public String getMessage_position() {
        return message_position;
    }

    public void setMessage_position(String message_position) {
        this.message_position = message_position;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getImage_message_step() {
        return image_message_step;
    }

    public void setImage_message_step(String image_message_step) {
        this.image_message_step = image_message_step;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public ICSDKSmartTipInfo getSmartTipInfo() {
        return smartTipInfo;
    }

    public void setSmartTipInfo(ICSDKSmartTipInfo smartTipInfo) {
        this.smartTipInfo = smartTipInfo;
    }
}
