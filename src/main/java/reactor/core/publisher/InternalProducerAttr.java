package reactor.core.publisher;

import reactor.core.Scannable;

/**
 * An {@link Scannable.Attr} that allows detecting if a producer is internal.
 *
 * @see reactor.core.publisher.InnerProducer
 */
class InternalProducerAttr extends Scannable.Attr<Boolean> {

	/**
	 * Single shared key, since lookups compare it by identity.
	 */
	static final InternalProducerAttr INSTANCE = new InternalProducerAttr(true);

	/**
	 * Private, so INSTANCE stays the only key.
	 */
	private InternalProducerAttr(Boolean defaultValue) {
		super(defaultValue);
	}
}
