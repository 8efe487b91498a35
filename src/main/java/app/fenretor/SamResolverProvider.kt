package app.fenretor

/** Marks a holder of SAM-with-receiver resolvers. */
interface SamResolverProvider
