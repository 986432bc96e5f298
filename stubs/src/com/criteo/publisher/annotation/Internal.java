// Stand-in for the Internal annotation of the Criteo publisher SDK, which no registry serves. It
// only carries the name of the part a member is kept for; nothing reads it.
package com.criteo.publisher.annotation;

public @interface Internal {
    String value();
}
