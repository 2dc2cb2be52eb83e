// Stand-in for the game's activity. The real AppActivity runs the Cocos2d-x engine, which is not
// rebuilt here; this plain Activity only gives the launch gate somewhere to hand over to.
package org.cocos2dx.lua;

import android.app.Activity;

public class AppActivity extends Activity {
}
