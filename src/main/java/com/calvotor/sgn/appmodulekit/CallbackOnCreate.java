/*
 * Listener given the activity and definition factory at create.
 */
package com.calvotor.sgn.appmodulekit;

import android.app.Activity;

public interface CallbackOnCreate {
    public void onCreate(Activity activity, DefinitionFactoryInterface definitionFactory);
}
