// Stand-in for the filter source that GPUImageDisplay hands to its renderer: it gives the filter to
// draw with.
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public interface FilterSource {

    GPUImageFilter getFilter();
}
