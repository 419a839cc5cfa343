/*
 * Builds a jittered grid of triangles across a plane and fills the per-vertex position,
 * flat-normal, texture, barycentric and ambient-occlusion arrays that the fracture shader reads.
 * Each triangle also gets a color from a gradient, a sampled picture or random cycling colors. The
 * constructor sizes the grid from the tile size. genPositionData then creates the points, splits
 * each cell into two triangles, normalizes their centroids to 0..1 percentages, measures edge fold
 * angles for shading, and ends by calling generateColors and refreshColors. refreshColors rewrites
 * mColData by blending each triangle's currentColor toward nextColor; onBitmapLoad and
 * newColorCycle swap those colors while holding the lock on mTris. preDraw applies the scroll
 * offset and device tilt to the scene model matrix.
 */
package com.allarix.wp.gl;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.lib.gl.TextureManagerBase;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyPrefEnums;
import com.allarix.wp.shader.FractureShader;
import com.allarix.wp.shader.ShaderManager;

import java.util.ArrayList;
import java.util.HashMap;

abstract class FracturePlane extends Plane implements FractureShader.IFullModelColorProvider, FractureShader.IFullModelNormalProvider, BitmapManager.BitmapLoadListener, FractureShader.IBaryProvider, FractureShader.ITextureProvider {
	/**
	 * Holds three corners that neighbouring triangles share. xperc and yperc start as the centroid
	 * in model units and are later normalized to 0..1 across the plane; gradPerc is the gradient
	 * position that picks the triangle's color.
	 */
	public class Triangle {
		Vec points[];
		public ColorScale currentColor;
		public ColorScale nextColor;
		public boolean flipped;
		public float xperc, yperc, gradPerc;
		public Triangle(Vec[] points) {
			this.points = points;
		}
	}
	
	/**
	 * id is the point's index in genPositionData's point list and keys shared edges; vectors built
	 * with the other constructors keep id 0.
	 */
	static class Vec {
		public float x, y, z;
		public int id;

		public Vec(float x, float y, float z, int id) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.id = id;
		}
		
		public Vec(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
		public Vec() {
			
		}

		public static Vec cross(Vec u, Vec v) {
			return new Vec(u.y*v.z-v.y*u.z, -u.x*v.z+v.x*u.z, u.x*v.y-v.x*u.y);
		}
		
		/**
		 * A zero-length input returns the zero vector instead of dividing by zero.
		 */
		public static Vec normalize(Vec u) {
			float len = magnitude(u);
			if (len == 0) {
				return new Vec();
			}
			return new Vec(u.x/len, u.y/len, u.z/len);
		}
		
		public float magnitude() {
			return magnitude(this);
		}
		
		public static float magnitude(Vec u) {
			return (float) Math.sqrt(Math.pow(u.x, 2)+Math.pow(u.y, 2)+Math.pow(u.z, 2));			
		}

		public static float dot(Vec u, Vec v) {
			return u.x * v.x + u.y * v.y + u.z * v.z;
		}
		
		public Vec cross(Vec v) {
			return cross(this, v);
		}
		
		public float dot(Vec v) {
			return dot(this, v);
		}
		
		@Override
		public String toString() {
			return "<" + x + "," + y + "," + z + ">";
		}
	}
	

    /**
     * span is the gradient distance between neighbouring colors. With 3 colors span is 0.5, so
     * color 1 sits at 0.5; a single color keeps span 1 so nothing divides by zero.
     */
    class ColorSet {
        public ArrayList<ColorScale> colors = null;
        int numColors = 0;
        float span = 1;


        public ColorSet(ArrayList<ColorScale> colorList) {
        	colors = colorList;
        	numColors = colorList.size();
        	span = 1;
            if (numColors != 1) {
                span = 1f / (numColors - 1);
            }
        }
    }
	
    
    /**
     * Per shared edge: vn is the unit edge direction, va and vb point from the edge start toward
     * the third corner of the first and second triangle, and ang is the fold angle in degrees once
     * both are known.
     */
    class SideThing {
    	public Vec vn, va, vb;
    	public float ang;
    }
    
    
    
	/**
	 * Static and set to 140 by the constructor; preDraw uses it to size the sideways shift.
	 */
	public static float scale = 100f;
	/**
	 * Multiplier from unit plane coordinates to model units, stretched in the constructor so a
	 * whole number of segments fits.
	 */
	private static float scaleInternal = 100f;
	int mNumVerts = 0;
	int mNumPosFloats = 0;
	private int mNumPointsPerSide;
	private int mNumSegsPerSide;
	private int mNumSegs;
	private int mNumTriangles;
	private int mNumColFloats;
	private float mColData[];
	private ArrayList<Triangle> mTris;
	float mColorPerc = 0;
	private boolean mRadialGradient;
	private boolean mAo;
	private boolean mPictureColors;
	private boolean mColorCycling;
	private BitmapManager mBitmapManager;
	private int mNumNormalFloats;
	private float[] mNormalData;
	private float mMaxRoll = 1;
	private float mRoll;
	private float mPitch;
	private float[] mBaryData;
	private float[] mTexCoords;
	private float[] mBary2Data;
	/**
	 * Stretch applied to the staggered axis in the two hex styles.
	 */
	private final float sqrt2 = 1.1f;
	
	float maxAo = .15f;	//Maximum shadow applied to abuting surfaces
	private float mAoRealLightingScaler;
	boolean mHasColors = false;
	
	ColorSet mColorSet = null;
	ColorSet mTargetColorSet = null;
	
	boolean immediate = true;
	
	TextureManagerBase.Texture mTexture = null;
	private boolean mNewColors;
	
	public FracturePlane(Scene scene) {
		super(scene, 1);
            
		scale = 140f;
		
		scaleInternal = scale;
		setSprite(SpriteSheet.Sprite.grain);
		
	    // sprad is the wanted segment width on a 0..100 scale, and total is the segment count per
	    // side, rounded up. The tiny subtraction keeps an exact quotient from gaining an extra
	    // segment. With mTileSize 1: sprad is 13.5, totalF about 7.41, total 8.
	    float sprad = 11 * mParams.mTileSize;
	    
	    sprad += 2f + .5f;
	    
	    
	    float totalF = 100f / sprad;
	    int total = (int)(totalF - .00001) + 1;
	    
	    // ttotal is the integer width each segment gets, and scaleInternal grows by sprad/ttotal
	    // so segments keep their wanted size. In the example ttotal is 12 and fnew 1.125, so 140
	    // becomes 157.5.
	    int ttotal = 100 / total;
	    
	    float fnew = sprad / ttotal;
	    scaleInternal *= fnew;

	    mNumSegsPerSide = Math.max(1, total);
	    mNumPointsPerSide = mNumSegsPerSide + 1;
	    mNumSegs = mNumSegsPerSide * mNumSegsPerSide;
	    
	    // Triangles share no vertex slots in the arrays, so each has its own flat normal and
	    // color. Eight segments per side give 64 cells, 128 triangles and 384 vertices.
	    mNumTriangles = mNumSegs * 2;		//2 triangles per segment
	    mNumVerts = mNumTriangles * 3;		//3 verts per triangle
	    mNumPosFloats = mNumVerts * 3;		//3 position coordinates per vert
	    mNumColFloats = mNumVerts * 4;		//4 color coordinates per vert (rgba)
	    mNumNormalFloats  = mNumVerts * 3; //3 normal vector coordinates per vert
	    
	    
	    mColData = new float[mNumColFloats];
        
        mRadialGradient = mParams.getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_RADIAL_GRADIENT);
        mAo = mParams.getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_AO);
        mPictureColors = mParams.getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_PICTURE_COLORS);
        if (!mPictureColors) mColorCycling = false;
        
        mBitmapManager = mScene.mBitmapManager;
        
        // In non-standard scenes picture colors replace the current colors directly instead of
        // fading in.
        immediate = !mScene.mStandard;
        
        // Maps mRealLighting onto the AO strength: 0 gives 0.25 and 1 gives 1.
        mAoRealLightingScaler = .25f + (.75f * mParams.mRealLighting);
	}
	
	@Override
	protected void genPositionData() {
		// mStyle 0 is a square grid, 1 staggers rows and 2 staggers columns; any other value takes
		// the non-square loop with no stagger.
		boolean square = (mParams.mStyle == 0);
	    boolean hex = (mParams.mStyle == 1);
        boolean hex2 = (mParams.mStyle == 2);
        float flipFlop = mParams.mSquareAngle;
        
        // Jitter in x/y and the random height both scale with one segment's width, so the mesh
        // keeps its look at any grid density.
        float sideSize = 1f / mNumSegsPerSide;
        float randXY = mParams.mJaggy * .4f * sideSize;
        
        //Random Z.
        float randZ = .8f * mParams.mHeight * sideSize;
        
        ArrayList<Vec> points = new ArrayList<Vec>();
        
        // Half a segment width, used to offset every other row or column.
        float segLenHalf = .5f / (mNumPointsPerSide - 1f);
        
        int pointCount = 0;
        
        if (square) {
	        for (int j = 0; j < mNumPointsPerSide; j++) {
	        	float yperc = j / (mNumPointsPerSide - 1f);
	        	for (int i = 0; i < mNumPointsPerSide; i++) {
		        	float xperc = i / (mNumPointsPerSide - 1f);
		        	
		        	// Shifts by halfSize and negates y, so row 0 lies at the top.
		        	float x = xperc - halfSize;
		        	float y = -(yperc - halfSize);
		        	
		        	x += Util.getRand(randXY);
		        	y += Util.getRand(randXY);
		        	float z = Util.getRand(randZ);
		        	
		        	// id equals the point's index in points, which the corner-index math below
		        	// relies on.
		        	Vec p = new Vec(x * scaleInternal, y * scaleInternal, z * scaleInternal, pointCount);
		        	pointCount++;
		        	points.add(p);
		        }
	        }
        } else {
	        for (int j = 0; j < mNumPointsPerSide; j++) {
	        	float yperc = j / (mNumPointsPerSide - 1f);
	        	for (int i = 0; i < mNumPointsPerSide; i++) {
		        	float xperc = i / (mNumPointsPerSide - 1f);
		        	
		        	float x = xperc - halfSize;
		        	float y = -(yperc - halfSize);
		        	
		        	//even though it side to side, it's up down
		        	if (hex) {
		        		// Even rows shift left by half a segment and the row is then stretched,
		        		// giving the staggered layout.
		        		if (j % 2 == 0) {  //Even
			        		x -= segLenHalf;
		        		}
		        		x *= sqrt2;
		        	}
		        	
		        	//even though it top to bottom, it's left to right
		        	if (hex2) {
		        		if (i % 2 == 0) {  //Even
		        			y -= segLenHalf;
		        		}
		        		y *= sqrt2;
		        	}
		        	
		        	x += Util.getRand(randXY);
		        	y += Util.getRand(randXY);
		        	float z = Util.getRand(randZ);
		        	
		        	Vec p = new Vec(x * scaleInternal, y * scaleInternal, z * scaleInternal, pointCount);
		        	pointCount++;
		        	points.add(p);
		        }
	        }
        }
        
        mPosData = new float[mNumPosFloats];
        mNormalData = new float[mNumNormalFloats];
        mBaryData = new float[mNumVerts * 3];
        mBary2Data = new float[mNumVerts * 3];
        
        mTexCoords = new float[mNumVerts * 3];
        
        mTris = new ArrayList<Triangle>();
		HashMap<String, SideThing> sideMap = new HashMap<String, SideThing>();
        
        int posIndex = 0;
        int normalIndex = 0;
        int baryIndex = 0;
        int bary2Index = 0;
        int texIndex = 0;
        
        float minXPerc = 1000000;
        float maxXPerc = -1000000;
        float minYPerc = 1000000;
        float maxYPerc = -1000000;

        float colorOffsetRange = 1f / mNumSegsPerSide;
        
        for(int k = 0; k < mNumSegs; k++) {
        	int xspot = k % mNumSegsPerSide;
        	int yspot = k / mNumSegsPerSide;
        	
        	//Corner points of the segment, split into two triangles
        	//  a -- b
        	//  |    |
        	//  c -- d
        	
        	int aindex = (yspot * mNumPointsPerSide) + xspot + 0;
        	// Points are stored row by row. With 9 points per side, cell k=10 has xspot 2 and
        	// yspot 1, so a=11, b=12, c=20 and d=21.
        	Vec a = points.get(aindex);
        	Vec b = points.get(aindex + 1);
        	Vec c = points.get(aindex + mNumPointsPerSide);
        	Vec d = points.get(aindex + mNumPointsPerSide + 1);
        	
        	Vec tris[][];
        	
        	// Picks which diagonal splits the cell: even rows in the row-staggered style, odd
        	// columns in the column-staggered style, and randomly in the square style with
        	// probability mSquareAngle.
        	boolean flip = (hex && yspot % 2 == 0) || (hex2 && xspot % 2 == 1) || (square && rand.nextFloat() < flipFlop);
    	    
        	if (flip) {
        		tris = new Vec[2][];
        		// Flipped cells split along b–c, others along a–d.
        		tris[0] = new Vec[] { a, c, b };
        		tris[1] = new Vec[] { d, b, c };
        	} else {
        		tris = new Vec[2][];
        		tris[0] = new Vec[] { a, d, b };
            	tris[1] = new Vec[] { d, a, c };
        	}
        	
        	for (int v = 0; v < tris.length; v++) {
        		Triangle tri = new Triangle(tris[v]);

        		Vec va = tri.points[0];
            	Vec vb = tri.points[1];
            	Vec vc = tri.points[2];
            	
            	// Centroid in model units; y is negated so it grows downward, like the point rows.
            	tri.xperc = (va.x + vb.x + vc.x) * .3333f;
            	tri.yperc = (va.y + vb.y + vc.y) * -.3333f;
            	
            	if (tri.xperc < minXPerc) minXPerc = tri.xperc;
            	if (tri.xperc > maxXPerc) maxXPerc = tri.xperc;
            	if (tri.yperc < minYPerc) minYPerc = tri.yperc;
            	if (tri.yperc > maxYPerc) maxYPerc = tri.yperc;
            	
            	tri.flipped = flip;
            	mTris.add(tri);
            	
            	Vec u = sub(vb, va);
            	Vec vt = sub(vc, va);
            	// Flat face normal from the cross product of two edges, copied to all three
            	// vertices below.
            	Vec norm = Vec.normalize(Vec.cross(u, vt));
            	
            	// Registers each edge with its opposite corner, so the second triangle on that
            	// edge can compute the fold angle.
            	if (mAo) {
            		putSideThing(sideMap, va, vb, vc);
            		putSideThing(sideMap, vb, vc, va);
            		putSideThing(sideMap, vc, va, vb);
            	}
            		            	
            	// Each triangle samples a random window of the grain texture, offset by up to 0.4;
            	// the third texture component carries mGrain.
            	float texSize = .1f + .9f * (mParams.mTileSize * .5f);
            	
            	float texStartX = rand.nextFloat() * .4f;
            	float texStartY = rand.nextFloat() * .4f;
            	float textures[][] = new float[3][];
            	textures[0] = new float[] { texStartX, texStartY };
            	textures[1] = new float[] { texStartX + texSize, texStartY + texSize };
            	textures[2] = new float[] { texStartX + texSize, texStartY };
            	
            	final float pos[] = mPosData;
            	final float norms[] = mNormalData;
            	final float tex[] = mTexCoords;
            	
            	// Positions, normals and texture coordinates are written in mTris order, the same
            	// order the color array uses, so triangle i owns vertices 3i to 3i+2.
            	for (int i = 0; i < tri.points.length; i++) {        	
    	        	Vec p = tri.points[i];
    	        	
    	        	pos[posIndex++] = p.x;
    	        	pos[posIndex++] = p.y;
    	        	pos[posIndex++] = p.z;
    	        	
    	        	norms[normalIndex++] = norm.x;
    	        	norms[normalIndex++] = norm.y;
    	        	norms[normalIndex++] = norm.z;
    	        	
    	        	tex[texIndex++] = textures[i][0];
    	        	tex[texIndex++] = textures[i][1];
    	        	tex[texIndex++] = mParams.mGrain;
            	}

            	
            	
        	}
        	
        }
        
        // Centroids are normalized to 0..1, then stretched by 1.8 about the centre and clamped. A
        // value of 0.6 becomes 0.68, while 0.9 gives 1.22 and clamps to 1.
        float xPercRange = maxXPerc - minXPerc;
        float yPercRange = maxYPerc - minYPerc;
        
		for (int i = 0; i < mTris.size(); i++) {    	        	
        	Triangle tri = mTris.get(i);
        	tri.xperc = (tri.xperc - minXPerc) / xPercRange;
        	tri.yperc = (tri.yperc - minYPerc) / yPercRange;
        	final float percScale = 1.8f;
        	
        	tri.xperc = (tri.xperc - .5f) * percScale;
        	tri.xperc = Util.clamp(tri.xperc, -.5f, .5f) + .5f;
        	tri.yperc = (tri.yperc - .5f) * percScale;
        	tri.yperc = Util.clamp(tri.yperc, -.5f, .5f) + .5f;
        	
        	//My non-square is non-standard device
        	if (!mScene.mStandard) {
        		tri.xperc = 1 - tri.xperc;
        	}
        	
        	float gradPerc = getGradPerc(tri.xperc, tri.yperc);
        	// A random offset scaled by one segment's share breaks up color banding before
        	// clamping to 0..1.
        	gradPerc += Util.getRand(colorOffsetRange);
        	tri.gradPerc = Util.clamp(gradPerc, 0, 1);
        }
        
        // Each corner's AO comes from the fold of its opposite edge. bary holds a one-hot weight
        // per corner, and bary2 repeats the triangle's three AO values at every vertex so the
        // shader can blend them. With AO off, both arrays stay all zero.
        if (mAo) {
	        for (int i = 0; i < mTris.size(); i++) {
	        	Triangle tri = mTris.get(i);
	        	Vec pa, pb, pc;
	        	pa = tri.points[0];
	        	pb = tri.points[1];
	        	pc = tri.points[2];
	        	
	        	float aoA, aoB, aoC;
	        	
	        	if (tri.flipped) {
	        		aoA = getAo(sideMap, pb, pc, false);
	        		aoB = getAo(sideMap, pa, pc, true);
	        		aoC = getAo(sideMap, pa, pb, false);
	        	} else {
	        		aoA = getAo(sideMap, pb, pc, false);
	        		aoB = getAo(sideMap, pa, pc, true);
	        		aoC = getAo(sideMap, pa, pb, true);
	        	}
	        	
	        	float bary[] = mBaryData;
	        	float bary2[] = mBary2Data;
	        	
	        	for (int j = 0; j < tri.points.length; j++) {
	        		bary[baryIndex++] = j == 0 ? 1 : 0;
	        		bary[baryIndex++] = j == 1 ? 1 : 0;
	        		bary[baryIndex++] = j == 2 ? 1 : 0;

	        		bary2[bary2Index++] = aoA;
	        		bary2[bary2Index++] = aoB;
	        		bary2[bary2Index++] = aoC;
	        	}
	        }
        }
        
        // Colors must exist on the triangles before refreshColors(true) writes the first color
        // array.
        generateColors();
        refreshColors(true);
    }
	
	/**
	 * Edges with no stored entry, such as border edges or any edge when AO is off, give 0.
	 * Otherwise an angle strictly between 0 and 180 gives 1 - ang/180. For example, 45 degrees
	 * gives 0.75, times maxAo 0.15 and a scaler of 1, which is 0.1125. flip negates the angle
	 * first, because the stored sign follows the lower-id-first edge direction.
	 */
	protected float getAo(HashMap<String, SideThing> sideMap, Vec pa, Vec pb, boolean flip) {
    	SideThing st = getSideThing(sideMap, pa, pb);
    	float x = 0;
    	if (st != null) {
    		float ang = st.ang;
    		if (flip) ang = -ang;
    		if (ang > 0 && ang < 180) {
    			x = 1 - ang / 180;
    		}
    		
    		x = maxAo * x * mAoRealLightingScaler;
    	}
    	
    	return x;
    }

	protected Vec sub(Vec va, Vec vb) {
		return new Vec(va.x - vb.x, va.y - vb.y, va.z - vb.z);
	}
	
					/**
					 * Ordering the ends by id makes vn point the same way whichever triangle
					 * arrives first. The first call on an edge creates the entry; the second
					 * stores its own opposite direction and the angle.
					 */
					protected void putSideThing(HashMap<String, SideThing> sideMap, Vec pa, Vec pb, Vec pc) {
						if (pa.id > pb.id) {
							Vec temp = pb;
							pb = pa;
							pa = temp;
						}
						SideThing st = getSideThing(sideMap, pa, pb);
						if (st == null) {
							st = new SideThing();
							st.vn = Vec.normalize(sub(pb, pa));
							st.va = Vec.normalize(sub(pc, pa));
							st.ang = 0;
							String key = getSideKey(pa, pb);
							sideMap.put(key, st);
						} else {
							//Second face sharing this edge
							st.vb = Vec.normalize(sub(pc, pa));
							st.ang = getSideAngle(st.vn, st.va, st.vb);
						}
					}

					/**
					 * tripleCross leaves only the part of each corner direction perpendicular to
					 * the edge. atan2 of the cross length and dot gives the unsigned angle between
					 * those parts, 0 to 180. It is negated when their cross points along vn, so
					 * the result in degrees lies in -180..180.
					 */
					private float getSideAngle(Vec vn, Vec va, Vec vb) {
						Vec t1 = Vec.normalize(tripleCross(va, vn));
						Vec t2 = Vec.normalize(tripleCross(vb, vn));
						
						float s = Vec.cross(t1, t2).magnitude();
						float c = Vec.dot(t1, t2);
						double angle = Math.atan2( s, c);
						float x = vn.dot(Vec.cross(t1, t2));
						
						if (x > 0) {
							angle = -angle;
						}
						
						return (float) (angle * 180 / Math.PI);
					}
					
					/**
					 * n × (v × n) equals v − n(n·v) for unit n, which removes v's component along
					 * the edge.
					 */
					private Vec tripleCross(Vec v, Vec n) {
						return n.cross(v.cross(n));
					}

		/**
		 * Order-independent: ids 3 and 7 give "3-7" in either argument order.
		 */
		protected String getSideKey(Vec pa, Vec pb) {
			if (pa.id > pb.id) {
				Vec temp = pb;
				pb = pa;
				pa = temp;
			}
			String key = pa.id + "-" + pb.id;
			return key;
		}
					
					protected SideThing getSideThing(
							HashMap<String, SideThing> sideMap, Vec pa, Vec pb) {
						String key = getSideKey(pa, pb);
								
						SideThing st = sideMap.get(key);
						return st;
					}

	/**
	 * Cycling starts from two random colors. Picture mode uses a two-color gradient until the
	 * bitmap arrives, and otherwise only the enabled preference colors are used, in order.
	 */
	private void generateColors() {
		ArrayList<ColorScale> colors = new ArrayList<ColorScale>();
		
        if (mColorCycling) {
        	colors.add(randomColor());
        	colors.add(randomColor());
        } else if (mPictureColors) {
        	colors.add(new ColorScale(0xffcff8ff));
        	colors.add(new ColorScale(0xff004e5a));
       } else {
    	   
    	   MyPrefEnums.PrefEnum[] array = new MyPrefEnums.PrefEnum[] {
   				MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_1, 
   				MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_2,
   				MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_3,
   				MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_4
   		};
    	   
    	   for (MyPrefEnums.PrefEnum p : array) {
        		ColorScale col = mParams.getColorScale(p);
        		if (col.enabled) {
        			colors.add(col);
        		}
        	}
        }
        
        mColorSet = new ColorSet(colors);

        //Now assign colors to each triangle
        for (Triangle tri : mTris) {
        	ColorScale result = getColorFromPerc(mColorSet, tri.gradPerc);
        	tri.currentColor = result;
        	tri.nextColor = result;
        }
        
        if (mPictureColors) {
        	String imagePath = null;
        	
        	// List entry 0 uses the custom image path; if that path is empty it falls back to res,
        	// which stays vintage for any unmatched value.
        	int res = R.drawable.vintage;
        	
        	switch (mParams.mPicList) {
	        	case 0:
	        		imagePath = mParams.mImagePath;
	        		break;
				case 1:
					res = R.drawable.canyon;
					break;
				case 2:
					res = R.drawable.collage;
					break;
				case 3:
					res = R.drawable.dusk;
					break;
				case 4:
					res = R.drawable.gold;
					break;
				case 5:
					res = R.drawable.horizon;
					break;
				case 6:
					res = R.drawable.vintage;
					break;
        	}
        	
        	if (!TextUtils.isEmpty(imagePath)) {
        		mBitmapManager.loadBitmap(imagePath, this, mParams.mPicBlur, immediate);        			
        	} else {
        		mBitmapManager.loadBitmap(res, this, mParams.mPicBlur, immediate);
        	}
        }
	}
	
	/**
	 * The linear mode projects the centred position onto the mColorAngle direction: 0 degrees uses
	 * only yperc, so yperc 0.8 gives 0.8. The radial mode divides the distance from (mRadialX,
	 * mRadialY) by mRadialScale, so the result can exceed 1; the caller clamps.
	 */
	private float getGradPerc(float xperc, float yperc) {
		boolean linear = !mRadialGradient;
    	double newPerc;
    	if (linear) {
    		float deg = mParams.mColorAngle;
        	double rad = (float) (deg * Math.PI /180);
        	double up = Math.sin(rad);
        	double down = Math.cos(rad);
        	
        	newPerc = (xperc - .5f) * up + (yperc - .5f) * down + .5f;
    	} else {
    		float xdiff = xperc - mParams.mRadialX;
    		float ydiff = yperc - mParams.mRadialY;
    		double dist = Math.sqrt(xdiff * xdiff + ydiff * ydiff);
    		dist /= mParams.mRadialScale;
    		newPerc = dist;
    	}
		return (float) newPerc;
	}

	/**
	 * With 3 colors (span 0.5) and perc 0.7, lowIndex is 1, highIndex 2 and mid is (0.7-0.5)/0.5 =
	 * 0.4, so the result is 40% of the way from color 1 to color 2. At perc 1 both indices clamp
	 * to 2 and mid is 0.
	 */
	private ColorScale getColorFromPerc(ColorSet colorSet, float perc) {
		int lowIndex = (int)((colorSet.numColors - 1) * perc);

		if (lowIndex < 0) lowIndex = 0;
		if (lowIndex >= colorSet.numColors) lowIndex = colorSet.numColors - 1;
		int highIndex = lowIndex + 1;
		if (highIndex < 0) highIndex = 0;
		if (highIndex >= colorSet.numColors) highIndex = colorSet.numColors - 1;
		
		float low = lowIndex * colorSet.span;
		float mid = (perc - low) / colorSet.span;
		
		ColorScale cs1 = colorSet.colors.get(lowIndex);
		ColorScale cs2 = colorSet.colors.get(highIndex);
		ColorScale result = ColorScale.lerp(cs1, cs2, mid);
		return result;
	}
	
	/**
	 * Rounds to two decimals: 0.456 gives 0.46.
	 */
	protected double round(float perc) {
		return Math.round(perc * 100) * .01;
	}

	@Override
	public void onBitmapLoad(int id, Bitmap bitmap) {
		if (bitmap == null) return;
		
		//Sample the color from the image
		int w = bitmap.getWidth() - 1;
		// Subtracting 1 keeps the sampled pixel index inside the bitmap once the percentage is
		// clamped to 0..1.
		int h = bitmap.getHeight() - 1;
		
		//Make sure nothing else is happening as we add colors
		synchronized (mTris) {
			// Shares the mTris lock with refreshColors and newColorCycle, so color pairs are not
			// swapped while the array is being written. Each triangle samples near its own
			// normalized position with a slight jitter.
			for (Triangle tri : mTris) {					
				int xp = (int) (w * Util.clamp(tri.xperc + Util.getRand(.01f), 0, 1));
				int yp = (int) (h * Util.clamp(tri.yperc + Util.getRand(.01f), 0, 1));
				ColorScale colorScale = new ColorScale(bitmap.getPixel(xp, yp));
				// In immediate mode only currentColor changes and the color array is not rewritten
				// here. Otherwise nextColor is set, and mNewColors starts a fast fade.
				if (!immediate) {
					tri.nextColor = colorScale;
				} else {
					tri.currentColor = colorScale;
				}
			}
		}

		if (!immediate) {
			mNewColors = true;
			refreshColors(true);
		}
	}

	/**
	 * Picks 1 to 4 random colors. Each triangle's old target becomes its starting color, and its
	 * new target is read from the fresh gradient at the same gradPerc.
	 */
	private void newColorCycle() {
		ArrayList<ColorScale> colors = new ArrayList<ColorScale>();
        
		int numColors = rand.nextInt(4) + 1;
        
        for (int i = 0; i < numColors; i++) {
        	colors.add(randomColor());	
        }
        
		ColorSet target = new ColorSet(colors);
		
		synchronized (mTris) {
			for (Triangle tri : mTris) {
				tri.currentColor = tri.nextColor;
				tri.nextColor = getColorFromPerc(target, tri.gradPerc);
			}
		}
	}

	/**
	 * ORing in 0xff000000 forces full alpha on any random int.
	 */
	protected ColorScale randomColor() {
		return new ColorScale(0xff000000 | rand.nextInt());
	}
	
	public void refreshColors() {
		refreshColors(false);
	}

	/**
	 * mColorPerc rises 0.05 per call during a new-color fade, or 0.01 otherwise. Colors are
	 * rewritten up to the call that reaches or passes 1, which writes the next colors in full.
	 * Past 5 it resets, so a fade takes 20 calls and then holds for 80.
	 */
	public void refreshColors(boolean force) {
		// Does nothing unless cycling is on, a refresh is forced or a fade is pending.
		if ((!mColorCycling && !force) && !mNewColors) return;
		
		final float increment = mNewColors ? .05f : .01f;
		
		mColorPerc += increment;
		
		if (mColorPerc > 5) {

			mColorPerc = 0;
			
			if (mColorCycling) {
				newColorCycle();
			}
			
			mNewColors = false;
			
			return;
		}
		
		// Only steps that start below 1 rewrite colors, so the step that crosses 1 runs once with
		// perc clamped to 1.
		if (mColorPerc - increment < 1) {
			
			final float perc = Math.min(mColorPerc, 1);
			int colIndex = 0;
			
			synchronized (mTris) {
				
				final float[] colData = mColData;
				
				for (Triangle tri : mTris) {
					float aR = Util.lerp(tri.currentColor.r, tri.nextColor.r, perc);
					float aG = Util.lerp(tri.currentColor.g, tri.nextColor.g, perc);
					float aB = Util.lerp(tri.currentColor.b, tri.nextColor.b, perc);
					
					// Four floats per vertex, with alpha fixed at 1; all three vertices get the
					// same color, so each triangle is flat-shaded.
					for (int i = 0; i < tri.points.length; i++) {
						colData[colIndex++] = aR;
						colData[colIndex++] = aG;
						colData[colIndex++] = aB;
						colData[colIndex++] = 1f;
					}
				}
			}
		}
    }
	
	@Override
	public void onSceneSizeChanged() {		
		super.onSceneSizeChanged();
	}
	
	@Override
	public float[] getFullModelColorData() {
		return mColData;
	}
	
	@Override
	public float[] getFullModelNormalData() {
		return mNormalData;
	}

	/**
	 * Scroll offset 0 yaws by +5 and offset 1 by -5, plus roll tilt. The plane is then shifted
	 * sideways by up to 0.1 × scale (14 units at 140) and pushed 90 units back, before the roll
	 * and pitch rotations are applied.
	 */
	@Override
	public void preDraw() {
		float offset = scale;

		float a1 = -5 * (mScene.mCurXOffset * 2 - 1);
		a1 += mRoll * 3 * mParams.mTiltAmount;
        Util.rotateM(mScene.mModelMatrix, 0, a1, 0, 1, 0);
		
		a1 = -.1f * offset * (mScene.mCurXOffset * 2 - 1);
		Matrix.translateM(mScene.mModelMatrix, 0, a1, 0, -90f);
		a1 = 10 * mRoll;
		Util.rotateM(mScene.mModelMatrix, 0, a1, 0, 1, 0);
		a1 = -20 * mPitch * mParams.mTiltAmount;
		Util.rotateM(mScene.mModelMatrix, 0, a1, 1, 0, -0);
	}

	/**
	 * Landscape damps roll to 75%.
	 */
	public void onOrientationChanged(boolean portrait) {
		if (portrait) {
			mMaxRoll = 1;
		} else {
			mMaxRoll = .75f;
		}
	}

	public void onGravityChanged(float roll, float pitch) {
		mRoll = roll * mMaxRoll;
		mPitch = pitch;
	}

	@Override
	public float[] getBaryData() {
		return mBaryData;
	}

	@Override
	public float[] getBary2Data() {
		return mBary2Data;
	}

	/**
	 * Both texture getters fetch the sprite texture the first time either is called, so mTexture
	 * is set before its id is read.
	 */
	@Override
	public int getTextureHandle() {
		grabTexture();
		return mTexture.textureId;
	}

	@Override
	public float[] getTextureData() {
		grabTexture();
		return mTexCoords;
	}

	private void grabTexture() {
		if (mTexture == null) {
			SpriteSheet.Sprite sprite = getSprite();
			mTexture = mScene.mTextureManager.getTextureHandle(sprite.ordinal(),
					sprite.res, sprite.x, sprite.y, sprite.width, sprite.height,
					ShaderManager.FractureShaderType.Fracture);
		}
		
	}
}
