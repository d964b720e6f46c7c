/*
 * Stand-in for the sled vendor SDK's BCResumeListener: told the result of BC_ResumeBarcode.
 */
package co.kr.veldazo.sled;

public interface BCResumeListener {
    void onCompleted(int result);
}
