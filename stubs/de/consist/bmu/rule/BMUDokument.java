// Stand-in for the outside library de.consist.bmu.rule, which no registry serves: an empty type,
// since FileSignInfo takes a document but does not evaluate it.
package de.consist.bmu.rule;

public class BMUDokument {
}
