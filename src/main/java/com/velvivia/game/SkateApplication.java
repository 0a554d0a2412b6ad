/*
 * Application class with multidex support and no added behaviour.
 */
package com.velvivia.game;

import androidx.multidex.MultiDexApplication;

public class SkateApplication extends MultiDexApplication {

}
