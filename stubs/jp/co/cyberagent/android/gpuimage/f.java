// Stand-in for the filter source that a_2 hands to its renderer: it gives the filter to draw with.
package jp.co.cyberagent.android.gpuimage;

public interface f {

    b a();
}
