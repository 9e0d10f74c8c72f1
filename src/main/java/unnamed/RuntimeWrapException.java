/*
 * Unchecked exception offering the three usual RuntimeException constructors, which pass the
 * message and cause straight to the superclass.
 */
package unnamed;

public class RuntimeWrapException extends RuntimeException {

    public RuntimeWrapException(String s) {
        super(s);
    }

    public RuntimeWrapException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RuntimeWrapException(Throwable throwable) {
        super(throwable);
    }
}
