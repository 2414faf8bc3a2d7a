// Stand-in for Flutter's MethodChannel.Result; delegate is the result that a wrapping result hands on to.
package unnamed;

public abstract class MethodResult {
    public Object delegate;

    public abstract void success(Object result);

    public abstract void error(String code, String message, Object details);

    public abstract void notImplemented();
}
