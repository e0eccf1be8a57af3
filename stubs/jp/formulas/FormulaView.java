/*
 * Stand-in for the Formula SDK's FormulaView: a banner view for a media key and ad spot id.
 * start() shows a colored banner, on the main looper, when the key is given and the spot id is
 * positive; stop() takes it down. It reports nothing back.
 */
package jp.formulas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class FormulaView extends View
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String mediaKey;
	private final int adSpotsID;

	public FormulaView(final Context context, final String mediaKey, final int adSpotsID)
	{
		super(context);
		this.mediaKey = mediaKey;
		this.adSpotsID = adSpotsID;
	}

	public void start()
	{
		if (mediaKey == null || mediaKey.trim().length() == 0 || adSpotsID <= 0)
			return;
		handler.post(() -> setBackgroundColor(0xff9b59b6));
	}

	public void stop()
	{
		handler.removeCallbacksAndMessages(null);
		setBackground(null);
	}
}
