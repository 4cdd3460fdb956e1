// Stand-in for the `LiveData.map { }` extension of androidx.lifecycle:lifecycle-livedata-ktx 2.5.x, which no
// reachable registry serves (the served lifecycle-livedata 2.5.1 has only the Java Transformations.map).
package androidx.lifecycle

inline fun <X, Y> LiveData<X>.map(crossinline transform: (X) -> Y): LiveData<Y> =
    Transformations.map(this) { transform(it) }
