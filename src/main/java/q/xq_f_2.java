package q;

/**
 * A request that can be started, paused and cleared.
 */
public interface xq_f_2 {

    void hy_d();

    void clear();

    void xq_f();

    boolean xq_d();

    boolean xq_f(xq_f_2 request);

    boolean isRunning();

    boolean hy_e();

    boolean hy_f();
}
