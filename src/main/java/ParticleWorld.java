/**
 * Runs a Verlet simulation over a list of soft bodies. Each step integrates every ready body with
 * gravity and a chain of forces, then tests nearby contact nodes against each other. It next
 * applies the world constraints to confined bodies and the tile constraints gathered around each
 * body, and finally settles each ready body. Bodies and contact nodes are kept in singly linked
 * lists through their parent fields, newest first.
 */
public final class ParticleWorld
{
    private SoftBody particles;
    private float gravityX;
    private float gravityY;
    private float gravityZ;
    private TransformChain forces;
    public Constraint[] constraints;
    public TileMap tileMap;
    private SceneNode2 contacts;
    private float[] forceScratch;
    
    
    public ParticleWorld()
    {
        this.particles = null;
        this.gravityZ = 0;
        this.gravityX = 0;
        // Gravity is an acceleration later scaled by timeScale in step; only Y is nonzero by
        // default.
        this.gravityY = -4.0f;
        this.forces = null;
        this.constraints = null;
        this.tileMap = null;
        this.contacts = null;
        this.forceScratch = new float[3];
    }
    
    
    public final void resetParticles()
    {
        for(SoftBody particle = particles; particle != null; particle = particle.parent)
        {
            particle.reset();
        }
    }
    
    
    public final void step(long dt)
    {
        // Scaling by dt squared turns accelerations into displacements: dt = 20 gives 0.2, so
        // gravity moves a particle by -0.8 that step.
        float timeScale = (float)dt * (float)dt * 5.0E-4f;
        float gx = gravityX * timeScale;
        float gy = gravityY * timeScale;
        float gz = gravityZ * timeScale;
        
        for(SoftBody particle = particles; particle != null; particle = particle.parent)
        {
            if(particle.ready)
            {
                int idx = 0;
                
                for(int k = 0; k < particle.count; k++)
                {
                    // Each particle uses ten floats, with the current position at offsets 4 to 6
                    // and the previous one at 7 to 9. The old previous position is saved for the
                    // velocity term before it is overwritten.
                    float prevX = particle.vertices[idx + 7];
                    float prevY = particle.vertices[idx + 8];
                    float prevZ = particle.vertices[idx + 9];
                    
                    particle.vertices[idx + 7] = particle.vertices[idx + 4];
                    particle.vertices[idx + 8] = particle.vertices[idx + 5];
                    particle.vertices[idx + 9] = particle.vertices[idx + 6];
                    
                    forceScratch[0] = forceScratch[1] = forceScratch[2] = 0.0f;
                    
                    TransformChain fc = forces;
                    
                    while(fc != null)
                    {
                        // Each force in the chain adds into the scratch vector and may return a
                        // different array, which is then kept for later particles.
                        forceScratch = fc.transform(particle, idx, forceScratch);
                        
                        fc = fc.next;
                    }
                    
                    // The new position is the current one plus (current minus previous) plus
                    // gravity and the scaled force.
                    particle.vertices[idx + 4] += particle.vertices[idx + 4] - prevX + gx + forceScratch[0] * timeScale;
                    particle.vertices[idx + 5] += particle.vertices[idx + 5] - prevY + gy + forceScratch[1] * timeScale;
                    particle.vertices[idx + 6] += particle.vertices[idx + 6] - prevZ + gz + forceScratch[2] * timeScale;
                    idx += 10;
                }
                
                // collided is cleared before the constraints run, so afterwards it reports only
                // this step's contacts.
                particle.collided = false;
            }
        }
        
        if(contacts != null)
        {
            contacts.update();
        }
        
        // Each unordered pair of contact nodes is visited once, A against every node after it.
        // Only A's collide is called, with B's spheres. The call happens only when both bodies are
        // ready and their particle 0 positions lie within 1000 units in X and Z.
        for(SceneNode2 sceneA = contacts; sceneA != null; sceneA = sceneA.parent)
        {
            if(sceneA.parent == null)
            {
                break;
            }
            
            for(SceneNode2 sceneB = sceneA.parent; sceneB != null; sceneB = sceneB.parent)
            {
                if(sceneA.particles.ready && sceneB.particles.ready && Math.abs(sceneA.particles.vertices[4] - sceneB.particles.vertices[4]) < 1000.0f && Math.abs(sceneA.particles.vertices[6] - sceneB.particles.vertices[6]) < 1000.0f)
                {
                    sceneA.collide(sceneB.spheres);
                }
            }
        }
        
        if(constraints != null)
        {
            for(SoftBody particle = particles; particle != null; particle = particle.parent)
            {
                // For each particle, constraints are tried in array order until one returns true.
                if(particle.ready && particle.confined)
                {
                    int idx = 0;
                    
                    for(int k = 0; k < particle.count; k++)
                    {
                        for(int c = 0; c < constraints.length; c++)
                        {
                            if(constraints[c].constrain(particle, idx))
                            {
                                break;
                            }
                        }
                        
                        idx += 10;
                    }
                }
            }
        }
        
        if(tileMap != null)
        {
            for(SoftBody particle = particles; particle != null; particle = particle.parent)
            {
                if(particle.ready)
                {
                    // The tile region spans 500 units around the body's particle 0, and every
                    // particle of the body is tested against each tile's constraints in turn.
                    tileMap.setRegion((int)particle.vertices[4], (int)particle.vertices[6], 500);
                    
                    while(!tileMap.isDone())
                    {
                        Constraint[] tileConstraints = tileMap.nextConstraints();
                        int idx = 0;
                        
                        for(int k = 0; k < particle.count; k++)
                        {
                            for(int c = 0; c < tileConstraints.length; c++)
                            {
                                if(tileConstraints[c].constrain(particle, idx))
                                {
                                    break;
                                }
                            }
                            
                            idx += 10;
                        }
                    }
                }
            }
        }
        
        for(SoftBody particle = particles; particle != null; particle = particle.parent)
        {
            if(particle.ready)
            {
                // settle runs only after every constraint stage has moved the particles.
                particle.settle();
            }
        }
    }
    
    
    public final void addParticle(SoftBody particle)
    {
        if(particle != null)
        {
            // New bodies are prepended; passing null clears the list.
            particle.parent = particles;
        }
        
        particles = particle;
    }
    
    
    public final void addContact(SceneNode2 node)
    {
        if(node != null)
        {
            node.parent = contacts;
        }
        
        contacts = node;
    }
}
