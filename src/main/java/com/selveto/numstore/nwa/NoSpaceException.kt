/*
 * Signals that a linked image needs more flash than the target offers.
 */
package com.selveto.numstore.nwa

class NoSpaceException(val needed: Long, val available: Long) :
    NwaException("Pas assez de place sur la calculatrice : il faut ${kb(needed)}, il reste ${kb(available)}.")
