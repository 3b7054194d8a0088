/*
 * Empty final class that declares no fields, methods or constructors.
 */
package com.mivorio.dev786971.fatimatachtoukt.app909825;

public final class Placeholder {
}
