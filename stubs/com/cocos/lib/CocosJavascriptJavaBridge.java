// Stand-in for the Cocos engine's JavaScript bridge (the engine and its scripts are not part of
// this program): it keeps and prints each script it is asked to evaluate.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.List;

public final class CocosJavascriptJavaBridge {

    private static final List<String> SCRIPTS = new ArrayList<>();

    private CocosJavascriptJavaBridge() {
    }

    public static synchronized void evalString(String script) {
        SCRIPTS.add(script);
        System.out.println("[game script] " + script);
    }

    /** The scripts evaluated so far, oldest first. */
    public static synchronized List<String> scripts() {
        return new ArrayList<>(SCRIPTS);
    }
}
