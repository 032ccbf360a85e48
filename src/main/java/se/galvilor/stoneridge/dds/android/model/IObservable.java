/*
 * Observer registration and notification contract; the self-bounded T gives each observer the
 * concrete observable type.
 */
package se.galvilor.stoneridge.dds.android.model;

public interface IObservable<T extends IObservable<T>>
{
    public void registerObserver(IObserver<T> pObserver);
    public void unregisterObserver(IObserver<T> pObserver);
    public void unregisterAllObservers();
    public void notifyObservers();
}
