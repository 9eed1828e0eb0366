// Stand-in for the filter that a_2 uses: hands on to GPUImage 2.1.0's GPUImageFilter.
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class b extends GPUImageFilter {

    public b() {
        super();
    }

    public b(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
