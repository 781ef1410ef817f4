package io.ellefen.model.hps;

/**
 * One item of a user's photos list.
 */
public class HPSPhoto {
}
