/*
 * Camera contract: cameraInit returns a DjinniVectorI2, release, and photo capture.
 */
package co.ralnovan.chameleon;

import co.ralnovan.generated.mediaPainter.DjinniVectorI2;

public interface ICameraOperations {

    public DjinniVectorI2 cameraInit();
    public void cameraRelease();
    public void takePhoto(String fileName);


}
