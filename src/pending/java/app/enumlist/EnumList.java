/*
 * Interface joining a List of enum constants with a_2 and adding no members of its own.
 */
package app.enumlist;

import java.util.List;

import vh.a_2;

public interface EnumList<E extends Enum<E>> extends List<E>, a_2 {

}
