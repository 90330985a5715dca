package com.dalritra.glide.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import q.xq_f_2;

public class xq_e_2Test {

    /** A child request that only records what it was told. */
    static final class FakeRequest implements xq_f_2 {
        int begun;
        int cleared;
        int paused;

        @Override public void hy_d() { begun++; }
        @Override public void clear() { cleared++; }
        @Override public void xq_f() { paused++; }
        @Override public boolean xq_d() { return false; }
        @Override public boolean xq_f(xq_f_2 request) { return request == this; }
        @Override public boolean isRunning() { return false; }
        @Override public boolean hy_e() { return false; }
        @Override public boolean hy_f() { return false; }
    }

    /** A parent that allows or refuses everything and records the successes it hears of. */
    static final class FakeParent implements RequestCoordinator {
        boolean allow = true;
        RequestCoordinator root = this;
        final List<xq_f_2> successes = new ArrayList<>();

        @Override public boolean xq_d(xq_f_2 request) { return allow; }
        @Override public boolean hy_e(xq_f_2 request) { return allow; }
        @Override public boolean hy_f(xq_f_2 request) { return allow; }
        @Override public void hy_d(xq_f_2 request) { successes.add(request); }
        @Override public void xq_e(xq_f_2 request) { }
        @Override public RequestCoordinator xq_e() { return root; }
    }

    private final FakeParent parent = new FakeParent();
    private final FakeRequest thumb = new FakeRequest();
    private final FakeRequest full = new FakeRequest();
    private final xq_e_2 coordinator = coordinator(parent);

    private xq_e_2 coordinator(RequestCoordinator parent) {
        xq_e_2 c = new xq_e_2(new Object(), parent);
        c.hy_d = thumb;
        c.xq_f = full;
        return c;
    }

    @Test
    public void beginStartsBothChildrenAndPauseAndClearReachBoth() {
        assertTrue(coordinator.hy_f());
        coordinator.hy_d();
        assertEquals(1, thumb.begun);
        assertEquals(1, full.begun);
        assertTrue(coordinator.isRunning());

        coordinator.xq_f();
        assertEquals(1, thumb.paused);
        assertEquals(1, full.paused);
        assertFalse(coordinator.isRunning());

        coordinator.clear();
        assertEquals(1, thumb.cleared);
        assertEquals(1, full.cleared);
        assertTrue(coordinator.hy_f());
    }

    @Test
    public void fullSuccessClearsUnfinishedThumbnailAndTellsParent() {
        coordinator.hy_d();
        coordinator.hy_d(full);

        assertEquals(1, thumb.cleared);
        assertEquals(List.of(coordinator), parent.successes);
        assertTrue(coordinator.hy_e());
        // Once the full request has succeeded, only it may still set its image.
        assertFalse(coordinator.xq_d(thumb));
        assertTrue(coordinator.xq_d(full));
    }

    @Test
    public void finishedThumbnailKeepsItsResultAndItsSuccessStaysHere() {
        coordinator.hy_d();
        coordinator.hy_d(thumb);
        assertTrue(parent.successes.isEmpty());

        coordinator.hy_d(full);
        assertEquals(0, thumb.cleared);
        assertEquals(1, parent.successes.size());
    }

    @Test
    public void parentRefusalBlocksStatusAndImage() {
        assertTrue(coordinator.hy_e(full));
        assertFalse(coordinator.hy_e(thumb));
        assertTrue(coordinator.xq_d(full));
        assertTrue(coordinator.hy_f(full));

        parent.allow = false;
        assertFalse(coordinator.hy_e(full));
        assertFalse(coordinator.xq_d(full));
        assertFalse(coordinator.xq_d(thumb));
        assertFalse(coordinator.hy_f(full));
    }

    @Test
    public void rootIsTheParentsRootOrItselfWithoutParent() {
        FakeParent top = new FakeParent();
        parent.root = top;
        assertSame(top, coordinator.xq_e());
        xq_e_2 orphan = coordinator(null);
        assertSame(orphan, orphan.xq_e());
    }
}
