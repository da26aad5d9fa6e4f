/*
 * Chooses which C2SModuleSns implementation to build by checking, in order, which of two marker
 * classes can be loaded; the first one found wins, and null is returned when neither is present.
 */
package com.daldavel.module.internal.sns;

import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.internal.sns.kakao.C2SModuleSnsKakao;

public class C2SModuleSnsFactory {

    public static C2SModuleSns create() {
        if (exist("com.daldavel.kakao.api.Kakao")) {
            return new C2SModuleSnsKakao();
        } else if (exist("com.daldavel.peppermint.Peppermint")) {
            return new C2SModuleSnsHub();
        } else {
            return null;
        }
    }

    /**
     * Only ClassNotFoundException yields false; any other error thrown by Class.forName propagates
     * to the caller.
     */
    private static boolean exist(String className) {
        boolean state = false;

        try {
            if (Class.forName(className) != null) {
                state = true;
            }
        } catch (ClassNotFoundException e) {
        }

        return state;
    }

}
