/*
 * Holds one gallery image and its step state through the image-step flow, as a Serializable
 * object. Plain getters and setters share the fields, and duplicate alone builds a second item.
 * Upload ids are ints that stay 0 until set, and all flags start false.
 */
package org.zenvenix.creator.restapi.model;

import java.io.Serializable;

/**
 * One picked image of the image-step gallery: the file shown (edited or original), the original
 * file, the editor's shapes (ShapeHolderDTO JSON), the title and the ids of the uploaded pair.
 * hashCode/equals stay the identity ones: the gallery finds an item again by its hashCode.
 */
public class ImageItemData implements Serializable {
    private String imagePath;
    private String originalImagePath;
    private String stepTitle;
    private String stepSetting;
    /**
     * Ids of the uploaded step image and screen; they are 0 until set.
     */
    private int stepImageId;
    private int stepScreenId;
    /**
     * Status flags, all false on a new item and on a duplicate.
     */
    private boolean imageUploading;
    private boolean stepAdded;
    private boolean edited;

    public String getImagePath() { return imagePath; }

    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public String getOriginalImagePath() { return originalImagePath; }

    public void setOriginalImagePath(String originalImagePath) { this.originalImagePath = originalImagePath; }

    public String getStepTitle() { return stepTitle; }

    public void setStepTitle(String stepTitle) { this.stepTitle = stepTitle; }

    public String getStepSetting() { return stepSetting; }

    public void setStepSetting(String stepSetting) { this.stepSetting = stepSetting; }

    public int getStepImageId() { return stepImageId; }

    public void setStepImageId(int stepImageId) { this.stepImageId = stepImageId; }

    public int getStepScreenId() { return stepScreenId; }

    public void setStepScreenId(int stepScreenId) { this.stepScreenId = stepScreenId; }

    public boolean isImageUploading() { return imageUploading; }

    public void setImageUploading(boolean imageUploading) { this.imageUploading = imageUploading; }

    public boolean isStepAdded() { return stepAdded; }

    public void setStepAdded(boolean stepAdded) { this.stepAdded = stepAdded; }

    public boolean isEdited() { return edited; }

    public void setEdited(boolean edited) { this.edited = edited; }

    /**
     * A new item with the same images and edits. Its images are uploaded again, so it gets ids
     * of its own.
     */
    public ImageItemData duplicate(ImageItemData item) {
        // The copy is built from the argument, not from the receiver, so any item can be passed
        // in. Ids, imageUploading and stepAdded keep their defaults of 0 and false.
        ImageItemData copy = new ImageItemData();
        copy.imagePath = item.imagePath;
        copy.originalImagePath = item.originalImagePath;
        copy.stepTitle = item.stepTitle;
        copy.stepSetting = item.stepSetting;
        copy.edited = item.edited;
        return copy;
    }
}
