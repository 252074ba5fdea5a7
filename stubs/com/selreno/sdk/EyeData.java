package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's gaze sample: gaze of each eye and the recommended gaze, both
 * pupils and the extra eye data. Gaze points are centre-origin pixels of the scene image.
 * Every part is created with the sample, so none is null.
 */
public class EyeData {
    public long timestamp;
    public int recommend;
    public Gaze leftGaze = new Gaze();
    public Gaze rightGaze = new Gaze();
    public Gaze recomGaze = new Gaze();
    public Pupil leftPupil = new Pupil();
    public Pupil rightPupil = new Pupil();
    public EyeExData leftExData = new EyeExData();
    public EyeExData rightExData = new EyeExData();

    public long getTimestamp() {
        return timestamp;
    }

    public int getRecommend() {
        return recommend;
    }

    public Gaze getLeftGaze() {
        return leftGaze;
    }

    public Gaze getRightGaze() {
        return rightGaze;
    }

    public Gaze getRecomGaze() {
        return recomGaze;
    }

    public Pupil getLeftPupil() {
        return leftPupil;
    }

    public Pupil getRightPupil() {
        return rightPupil;
    }

    public EyeExData getLeftExData() {
        return leftExData;
    }

    public EyeExData getRightExData() {
        return rightExData;
    }

    /** One gaze: the point looked at, where the gaze starts and its direction. */
    public static class Gaze {
        public Point3F gazePoint = new Point3F();
        public boolean gazePointValid;
        public Point3F gazeOrigin = new Point3F();
        public Point3F gazeDirection = new Point3F();

        public Point3F getGazePoint() {
            return gazePoint;
        }

        public boolean gazePointIsValid() {
            return gazePointValid;
        }

        public Point3F getGazeOrigin() {
            return gazeOrigin;
        }

        public Point3F getGazeDirection() {
            return gazeDirection;
        }
    }

    /** One pupil: centre in the eye image and diameter in pixels and in mm. */
    public static class Pupil {
        public PointF pupilCenter = new PointF();
        public boolean pupilCenterValid;
        public float pupilDiameter;
        public float pupilDiameterMM;
        public boolean pupilDistanceValid;

        public PointF getPupilCenter() {
            return pupilCenter;
        }

        public boolean pupilCenterIsValid() {
            return pupilCenterValid;
        }

        public float getPupilDiameter() {
            return pupilDiameter;
        }

        public float getPupilDiameterMM() {
            return pupilDiameterMM;
        }

        public boolean pupilDistanceIsValid() {
            return pupilDistanceValid;
        }
    }

    /** A 3D point or vector. */
    public static class Point3F {
        public float x;
        public float y;
        public float z;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        public void setZ(float z) {
            this.z = z;
        }
    }
}
