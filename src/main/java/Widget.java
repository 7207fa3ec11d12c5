/**
 * Forms a tree of widgets through parent, sibling and child links, where draw, activate and
 * deactivate recurse into enabled children. focusNext and focusPrev walk the tree depth first from
 * the calling widget, wrapping round at the root. They stop at an ActorBase that is selectable and
 * not active, activate it and return it. Any other ActorBase the walk passes over is deactivated.
 * The static focusActive and focusOwner fields carry the walk's direction and starting point
 * between the recursive calls.
 */
public abstract class Widget
{
    public Widget parent = null;
    public Widget nextSibling = null;
    public Widget prevSibling = null;
    public Widget firstChild = null;
    public Widget lastChild = null;
    private static boolean focusActive = true;
    private static Widget focusOwner = null;
    
    
    public abstract boolean isEnabled();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getY();
    public abstract void setX(int x);
    public abstract void setY(int y);
    
    
    public void activate(ActionQueue queue)
    {
        // Each enabled widget in the subtree locks the queue once, so deactivate over an unchanged
        // tree unlocks the same number of times.
        focusActive = true;
        
        if(queue != null)
        {
            queue.lock();
        }
        
        for(Widget widget = firstChild; widget != null; widget = widget.nextSibling)
        {
            if(widget.isEnabled())
            {
                widget.activate(queue);
            }
        }
    }
    
    
    public void deactivate(ActionQueue queue)
    {
        if(queue != null)
        {
            queue.unlock();
        }
        
        for(Widget widget = firstChild; widget != null; widget = widget.nextSibling)
        {
            if(widget.isEnabled())
            {
                widget.deactivate(queue);
            }
        }
    }
    
    
    public void draw()
    {
        for(Widget widget = firstChild; widget != null; widget = widget.nextSibling)
        {
            if(widget.isEnabled())
            {
                widget.draw();
            }
        }
    }
    
    
    public final void addChild(Widget widget)
    {
        // Children are prepended, so firstChild is the newest and draw visits the newest first,
        // while lastChild stays the first one added.
        if(firstChild == null)
        {
            widget.parent = this;
            widget.prevSibling = null;
            widget.nextSibling = null;
            firstChild = widget;
            lastChild = firstChild;
        }
        else
        {
            widget.parent = this;
            widget.prevSibling = null;
            widget.nextSibling = firstChild;
            firstChild.prevSibling = widget;
            firstChild = widget;
        }
    }
    
    
    public final ActorBase focusNext()
    {
        // Recording the start lets findNext return null once the walk comes back round to this
        // widget without finding a target.
        focusOwner = this;
        focusActive = true;
        
        return findNext(true);
    }
    
    
    public final ActorBase findNext(boolean fromSelf)
    {
        // fromSelf is true only on the first call, so the starting widget is itself checked before
        // the walk moves on.
        if(focusOwner == this && !fromSelf)
        {
            return null;
        }
        
        if(focusActive)
        {
            if(this instanceof ActorBase)
            {
                if(!((ActorBase)this).active && ((ActorBase)this).isSelectable())
                {
                    ((ActorBase)this).activate();
                    
                    return (ActorBase)this;
                }
                
                ((ActorBase)this).deactivate();
            }
            
            // While descending, the walk goes to the first child, else the next sibling. With
            // neither, focusActive switches to climbing and control moves to the parent.
            if(firstChild != null)
            {
                return firstChild.findNext(false);
            }
            
            if(nextSibling != null)
            {
                return nextSibling.findNext(false);
            }
            
            if(parent != null)
            {
                focusActive = false;
                
                return parent.findNext(false);
            }
            
            return null;
        }
        else
        {
            // Climbing does not recheck the node: it goes to the next sibling and resumes
            // descending, or keeps going up. At the root it restarts descending from the root,
            // which wraps the walk round.
            if(parent == null)
            {
                focusActive = true;
                
                return findNext(false);
            }
            
            if(nextSibling == null)
            {
                return parent.findNext(false);
            }
            
            focusActive = true;
            
            // Example: under a root whose children are A then B, focusNext on an unselectable,
            // childless A reaches B here and returns B if B can be selected.
            return nextSibling.findNext(false);
        }
    }
    
    
    public final ActorBase focusPrev()
    {
        focusOwner = this;
        focusActive = true;
        
        return findPrev(true);
    }
    
    
    /**
     * Mirrors findNext using lastChild and prevSibling: each widget is still checked before its
     * children, but children are taken from last to first.
     */
    public final ActorBase findPrev(boolean fromSelf)
    {
        if(focusOwner == this && !fromSelf)
        {
            return null;
        }
        
        if(focusActive)
        {
            if(this instanceof ActorBase)
            {
                if(!((ActorBase)this).active && ((ActorBase)this).isSelectable())
                {
                    ((ActorBase)this).activate();
                    
                    return (ActorBase)this;
                }
                
                ((ActorBase)this).deactivate();
            }
            
            if(lastChild != null)
            {
                return lastChild.findPrev(false);
            }
            
            if(prevSibling != null)
            {
                return prevSibling.findPrev(false);
            }
            
            if(parent != null)
            {
                focusActive = false;
                
                return parent.findPrev(false);
            }
            
            return null;
        }
        else
        {
            if(parent == null)
            {
                focusActive = true;
                
                return findPrev(false);
            }
            
            if(prevSibling == null)
            {
                return parent.findPrev(false);
            }
            
            focusActive = true;
            
            return prevSibling.findPrev(false);
        }
    }
}
