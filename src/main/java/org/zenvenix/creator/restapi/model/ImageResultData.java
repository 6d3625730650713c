/*
 * Collects the upload results for one picked gallery item, keyed by that item's hashCode.
 */
package org.zenvenix.creator.restapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The two upload results of one gallery image, with the hashCode of the item they belong to.
 */
public class ImageResultData {
    private int itemHashCode;
    /**
     * Starts empty and has no setter, so callers add results to the list the getter returns.
     */
    private List<StepImageUploadData> stepImageData = new ArrayList<>();

    public int getItemHashCode() { return itemHashCode; }

    public void setItemHashCode(int itemHashCode) { this.itemHashCode = itemHashCode; }

    public List<StepImageUploadData> getStepImageData() { return stepImageData; }
}
