package org.zenvenix.creator.restapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The two upload results of one gallery image, with the hashCode of the item they belong to.
 */
public class ImageResultData {
    private int stepPosition;
    private List<StepImageUploadData> stepImageData = new ArrayList<>();

    public int getStepPosition() { return stepPosition; }

    public void setStepPosition(int stepPosition) { this.stepPosition = stepPosition; }

    public List<StepImageUploadData> getStepImageData() { return stepImageData; }
}
