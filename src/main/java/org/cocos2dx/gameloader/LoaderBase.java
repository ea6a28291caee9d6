/*
 * Declares an empty public abstract base type with no members.
 */
package org.cocos2dx.gameloader;

public abstract class LoaderBase {

}
