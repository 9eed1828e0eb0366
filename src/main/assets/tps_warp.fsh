// At progress 0 the original photo, at 1 the aged image sampled through the thin-plate spline
// that maps each output point (target space) back to the source points. The change spreads
// sideways from the eyes' centre.
precision highp float;

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform sampler2D agedTexture;
uniform vec2 controls[22];
uniform vec2 weights[22];
uniform vec2 affine[3];
uniform float eyeCenterX;
uniform float progress;

void main()
{
    vec2 uv = textureCoordinate;
    vec2 source = affine[0] + affine[1] * uv.x + affine[2] * uv.y;
    for (int i = 0; i < 22; i++) {
        vec2 d = uv - controls[i];
        float r2 = dot(d, d);
        if (r2 > 0.0) source += weights[i] * (r2 * log(r2));
    }
    float span = max(eyeCenterX, 1.0 - eyeCenterX);
    float t = clamp(progress * (1.0 + span) - abs(uv.x - eyeCenterX), 0.0, 1.0);
    vec2 coord = mix(uv, source, t);
    gl_FragColor = mix(texture2D(inputImageTexture, coord), texture2D(agedTexture, coord), t);
}
