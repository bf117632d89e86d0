// Stand-in for androidx.activity.ComponentActivity on the plain android.app.Activity: a lifecycle
// owner, l(contract, callback) = registerForActivityResult (launched through startActivityForResult /
// requestPermissions, answered in onActivityResult / onRequestPermissionsResult), and h() =
// getOnBackPressedDispatcher, through which onBackPressed() goes; with no enabled callback back
// finishes the activity.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ComponentActivity extends Activity implements LifecycleOwner {
    private static final int FIRST_REQUEST_CODE = 0x7a00;
    private final ActivityLifecycle lifecycle = new ActivityLifecycle(this);
    private final OnBackPressedDispatcher dispatcher = new OnBackPressedDispatcher(this::finish);
    private final List<W.F_2> contracts = new ArrayList<>();
    private final List<c.b_2> resultCallbacks = new ArrayList<>();

    /** registerForActivityResult; usable from field initialisers, before the activity is attached. */
    public final c.f_2 l(W.F_2 contract, c.b_2 callback) {
        // Request codes count up from FIRST_REQUEST_CODE in registration order and nothing is
        // saved with the instance state, unlike androidx's registry, which picks its own codes,
        // keeps them across recreation and throws when a contract is registered once the lifecycle
        // is STARTED.
        int requestCode = FIRST_REQUEST_CODE + contracts.size();
        contracts.add(contract);
        resultCallbacks.add(callback);
        return new c.f_2() {
            @Override
            public void m(Object input) {
                // This always launches the request, unlike androidx, which answers at once without
                // launching when the contract's synchronous result is available, such as
                // permissions that are all granted already.
                if (contract.isPermissionRequest()) {
                    requestPermissions(contract.permissions(input), requestCode);
                } else {
                    startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
                }
            }
        };
    }

    public final OnBackPressedDispatcher h() {
        return dispatcher;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onBackPressed() {
        dispatcher.c();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < contracts.size() && !contracts.get(index).isPermissionRequest()) {
            resultCallbacks.get(index).a(contracts.get(index).parseResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < contracts.size() && contracts.get(index).isPermissionRequest()) {
            resultCallbacks.get(index).a(contracts.get(index).parsePermissionResult(permissions, grantResults));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /** The activity's lifecycle: moves with the callbacks above and brings late observers up to date. */
    private static final class ActivityLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
        private volatile State state = State.INITIALIZED;

        ActivityLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : observers) {
                dispatch(observer, event);
            }
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
            for (State reached = State.INITIALIZED; reached.compareTo(state) < 0; ) {
                Event event = Event.upFrom(reached);
                dispatch(observer, event);
                reached = event.getTargetState();
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        private void dispatch(LifecycleObserver observer, Event event) {
            if (observer instanceof DefaultLifecycleObserver) {
                DefaultLifecycleObserver o = (DefaultLifecycleObserver) observer;
                switch (event) {
                    case ON_CREATE: o.onCreate(owner); break;
                    case ON_START: o.onStart(owner); break;
                    case ON_RESUME: o.onResume(owner); break;
                    case ON_PAUSE: o.onPause(owner); break;
                    case ON_STOP: o.onStop(owner); break;
                    case ON_DESTROY: o.onDestroy(owner); break;
                    default: break;
                }
            }
            if (observer instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) observer).onStateChanged(owner, event);
            }
        }
    }
}
