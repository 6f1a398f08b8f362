package se.drarefen.books.ikkvold;
// SKELETON
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import se.drarefen.base.downloadbase.TextUtil;
public class TurnView extends GLSurfaceView {
    public final TextUtil.Monitor turnMonitor = new TextUtil.Monitor(new Object());
    public TextUtil.HandlerSignal pendingSignal;
    public TurnView(Context c, AttributeSet a) { super(c, a); }
    public boolean isTurning() { return false; }
}
