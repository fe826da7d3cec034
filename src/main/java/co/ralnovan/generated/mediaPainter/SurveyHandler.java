package co.ralnovan.generated.mediaPainter;

/**
 * Answers one survey; implemented by the native library.
 */
public abstract class SurveyHandler {
    public abstract void surveyComplete();

    public abstract void surveyLoadFailure();
}
