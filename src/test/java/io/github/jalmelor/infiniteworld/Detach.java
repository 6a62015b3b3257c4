/*
 * Fills Robolectric's gap: ParcelFileDescriptor.detachFd stops under it (NoSuchMethodError
 * FileDescriptor.getOwnerId$), so this hands back the descriptor as Android does.
 */
package io.github.jalmelor.infiniteworld;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class Detach extends ShadowParcelFileDescriptor {
	@Implementation
	protected int detachFd() {
		return getFd();
	}
}
