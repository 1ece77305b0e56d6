package ly.img.android.pesdk.backend.operator.preview;

import android.opengl.GLES20;

import ly.img.android.core.backend.opengl.programs.DuoToneProgram;
import ly.img.android.core.backend.opengl.programs.LutProgram;
import ly.img.android.gl.quad.GlShape;
import ly.img.android.gl.quad.ShapeUtils;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.pesdk.backend.filter.FilterBase;
import ly.img.android.pesdk.backend.filter.LutFilter;
import ly.img.android.pesdk.backend.filter.ScaledFilter;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.operator.rox.api.OperatorInfo;
import ly.img.android.pesdk.backend.operator.roxoperator.RoxGlOperation;
import ly.img.android.playback.GlTexture;

/**
 * Applies the filter of the {@link FilterSettings} with its intensity to the source: a {@link LutFilter}
 * through a {@link LutProgram}, a {@link ScaledFilter} through a {@link DuoToneProgram}; any other
 * filter passes the source on. {@link FilterOperator} marks it dirty when the filter or intensity changes.
 */
public class GlFilterOperation extends RoxGlOperation {
    private final GlShape shape = new GlShape(ShapeUtils.QUAD_VERTICES, true);
    private final GlFrameBufferTexture frameBuffer = new GlFrameBufferTexture();
    private final GlImageTexture lutTexture = new GlImageTexture();
    private final LutProgram lutProgram = new LutProgram();
    private final DuoToneProgram duoToneProgram = new DuoToneProgram();
    /**
     * The filter whose LUT the lutTexture holds, null after a release.
     */
    private LutFilter uploadedLut;

    public GlFilterOperation() {
        // Nearest sampling keeps the LUT cells apart, clamping keeps lookups off the opposite edge.
        lutTexture.setFilter(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Override
    protected float getEstimatedMemoryConsumptionFactor() {
        return 1f;
    }

    @Override
    protected boolean glSetup() {
        return true;
    }

    @Override
    protected GlTexture doOperation(OperatorInfo requested) {
        FilterSettings settings = getStateHandler().getStateModel(FilterSettings.class);
        FilterBase filter = settings.getFilter();
        GlTexture source = sourceTextureAsRequested(requested);
        if (!(filter instanceof LutFilter || filter instanceof ScaledFilter)) {
            return source;
        }

        frameBuffer.setSize(source.getWidth(), source.getHeight());
        frameBuffer.bind(false);
        if (filter instanceof LutFilter) {
            LutFilter lutFilter = (LutFilter) filter;
            if (uploadedLut != lutFilter) {
                lutTexture.setBitmap(lutFilter.getLutBitmap());
                uploadedLut = lutFilter;
            }
            shape.enable(lutProgram);
            lutProgram.setSourceTexture(source);
            lutProgram.setLutTexture(lutTexture);
            lutProgram.setWidth(lutFilter.getWidth());
            lutProgram.setHeight(lutFilter.getHeight());
            lutProgram.setTextureSize(lutFilter.getTextureSize());
            lutProgram.setIntensity(settings.getIntensity());
        } else {
            ScaledFilter scaledFilter = (ScaledFilter) filter;
            shape.enable(duoToneProgram);
            duoToneProgram.setSourceTexture(source);
            duoToneProgram.setFirstValue(scaledFilter.getFirstValue());
            duoToneProgram.setSecondValue(scaledFilter.getSecondValue());
            duoToneProgram.setIntensity(settings.getIntensity());
        }
        shape.draw();
        shape.disable();
        frameBuffer.unbind();
        return frameBuffer;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        uploadedLut = null;
    }
}
