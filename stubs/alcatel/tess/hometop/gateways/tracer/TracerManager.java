// Stand-in for the gateway tracer registry: one tracer per calling class.
package alcatel.tess.hometop.gateways.tracer;

public class TracerManager {

  public static Tracer getThreadTracer() {
    return new Tracer(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
        .getCallerClass().getName());
  }
}
