/*
 * Callback interface with one success and one failure notification, marked deprecated.
 */
package unnamed;

@Deprecated
public interface MapListener {
    public void onSuccess();
    public void onFailure();


}
