/*
 * Checks that the host's sign-in output ends with the ADMINISTRATEUR_FORMULAIRE flag: true for
 * ADMIN, REDACTEUR and CONSULTANT, false for VISITEUR.
 */
package com.ixtevo.formulaire;

import static org.junit.Assert.assertTrue;

import com.jaldavex.jtf.core.SG;

import org.junit.Test;

/** Who administers forms, as the host's sign-in builds the user's authorisations. */
public class FormulaireUtilTest {

    @Test
    public void administrateurAvecCouMetSeulementAlors() {
        assertTrue(SG.traiter("/login?CODE=ADMIN").endsWith("ADMINISTRATEUR_FORMULAIRE=true"));
        assertTrue(SG.traiter("/login?CODE=REDACTEUR").endsWith("ADMINISTRATEUR_FORMULAIRE=true"));
        assertTrue(SG.traiter("/login?CODE=CONSULTANT").endsWith("ADMINISTRATEUR_FORMULAIRE=true"));
        assertTrue(SG.traiter("/login?CODE=VISITEUR").endsWith("ADMINISTRATEUR_FORMULAIRE=false"));
        // Signs out so that no user stays signed in after the test.
        SG.traiter("/logout");
    }
}
