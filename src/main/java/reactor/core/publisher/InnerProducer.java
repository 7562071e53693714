package reactor.core.publisher;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.annotation.Nullable;

/**
 * A {@link Subscription} that is also {@link Scannable}, exposing the downstream
 * subscriber it produces to through {@link #actual()}.
 *
 * @param <O> The type of the value sent to the downstream subscriber
 */
interface InnerProducer<O> extends Scannable, Subscription {

	/**
	 * Return the next subscriber in the decoration chain.
	 *
	 * @return the child subscriber
	 */
	CoreSubscriber<? super O> actual();

	/**
	 * {@inheritDoc}
	 * {@link InnerProducer} adds handling of {@link Attr#ACTUAL} and
	 * {@link InternalProducerAttr}, which always reports {@code true} here.
	 */
	@Override
	@Nullable
	default Object scanUnsafe(Attr key) {
		if (key == Attr.ACTUAL) return actual();
		// Keys are compared by identity, so only the shared INSTANCE is recognized and answers
		// true.
		if (key == InternalProducerAttr.INSTANCE) return true;

		// Any other attribute returns null, leaving it unanswered by this default.
		return null;
	}
}
