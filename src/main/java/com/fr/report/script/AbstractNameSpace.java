/*
 * Empty base class that name spaces extend instead of implementing NameSpace directly.
 */
package com.fr.report.script;

public abstract class AbstractNameSpace implements NameSpace {
}
