package co.ralnovan.generated.mediaPainter;

/**
 * Implementations are passed to SurveyInterface.Register.
 */
public abstract class SurveyDelegate {
    public abstract void showSurvey(String appKey, String formKey, SurveyHandler handler);
}
